/*
 * Delegates straight to NativeReliabilitySettingsLauncher to open the battery settings screen with
 * the given context.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenBatterySettingsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        NativeReliabilitySettingsLauncher.openBatterySettings(context)
    }
}
