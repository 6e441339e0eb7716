/*
 * Runs one looping vibration at a time: start cancels any earlier one, finds the system vibrator
 * for the API level and repeats a 700 ms buzz with 350 ms pauses until stop cancels it.
 */
package com.prironia.app.alert

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class AlertVibrator {
    private var vibrator: Vibrator? = null

    fun start(context: Context) {
        // Without this, a second start would drop the earlier reference uncancelled.
        stop()

        // With no vibrator service, start returns having stored nothing, so stop does nothing.
        val nextVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } ?: return

        vibrator = nextVibrator
        val pattern = longArrayOf(0, 700, 350)

        // Repeat index 0 loops the pattern until stop() is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            nextVibrator.vibrate(pattern, 0)
        }
    }

    fun stop() {
        vibrator?.cancel()
        vibrator = null
    }
}
