/*
 * Plays an alarm sound through a chain of fallbacks: first a looping MediaPlayer on the default
 * alarm or notification URI, then a Ringtone together with a ToneGenerator beep repeated by a
 * main-looper Handler. startLoopingAlarm calls stop first, and stop releases whichever fields are
 * set, so only one set of sources plays at a time. The fallbacks run only when MediaPlayer setup
 * throws synchronously. An asynchronous prepare error just releases the player and leaves the
 * alarm silent.
 */
package com.prironia.app.alert

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

class AlertAudioPlayer {
    private var player: MediaPlayer? = null
    private var ringtone: Ringtone? = null
    private var toneGenerator: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())
    private var toneRunnable: Runnable? = null

    fun startLoopingAlarm(context: Context) {
        stop()
        // Uses the alarm URI first and the notification URI if there is none. With neither,
        // nothing plays and no fallback runs.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: return
        val createdPlayer = MediaPlayer()
        // Assigned before setup so that stop() can release it even while prepareAsync is still
        // pending.
        player = createdPlayer
        try {
            createdPlayer.setDataSource(context.applicationContext, uri)
            createdPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            createdPlayer.isLooping = true
            createdPlayer.setOnPreparedListener { mediaPlayer ->
                mediaPlayer.start()
            }
            // Clears the field only if it still points at this player, so an error from an older
            // player cannot null out a newer one. Returning true marks the error as handled.
            createdPlayer.setOnErrorListener { mediaPlayer, _, _ ->
                if (player === mediaPlayer) player = null
                runCatching { mediaPlayer.release() }
                true
            }
            createdPlayer.prepareAsync()
        } catch (_: Throwable) {
            if (player === createdPlayer) player = null
            runCatching { createdPlayer.release() }
            startRingtoneFallback(context)
        }
    }

    private fun startRingtoneFallback(context: Context) {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: return
        val createdRingtone = RingtoneManager.getRingtone(context.applicationContext, uri) ?: return
        ringtone = createdRingtone
        createdRingtone.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Ringtone looping is only available from API 28. Below that the ringtone plays once,
        // while the tone fallback started next keeps repeating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            createdRingtone.isLooping = true
        }
        runCatching { createdRingtone.play() }
        startToneFallback()
    }

    private fun startToneFallback() {
        // If the generator cannot be created, the method returns with no tone.
        val createdToneGenerator = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }.getOrElse { return }
        toneGenerator = createdToneGenerator

        // Repeats the tone until stop() removes the callback
        val runnable = object : Runnable {
            override fun run() {
                runCatching {
                    createdToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 700)
                }
                // A 700 ms tone every 1,200 ms leaves a 500 ms gap between beeps.
                handler.postDelayed(this, 1_200)
            }
        }
        toneRunnable = runnable
        handler.post(runnable)
    }

    fun stop() {
        player?.let { mediaPlayer ->
            runCatching {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
            }
            runCatching { mediaPlayer.release() }
        }
        player = null
        ringtone?.stop()
        ringtone = null
        toneRunnable?.let { handler.removeCallbacks(it) }
        toneRunnable = null
        toneGenerator?.release()
        toneGenerator = null
    }
}
