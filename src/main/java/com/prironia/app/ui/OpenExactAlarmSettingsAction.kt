/*
 * Delegates straight to NativeReliabilitySettingsLauncher to open the exact alarm settings screen
 * with the given context.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenExactAlarmSettingsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        NativeReliabilitySettingsLauncher.openExactAlarmSettings(context)
    }
}
