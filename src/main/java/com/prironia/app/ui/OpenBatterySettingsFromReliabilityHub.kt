/*
 * A reliability-hub callback that opens the battery settings screen through
 * NativeReliabilitySettingsLauncher, using the held context on each call.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenBatterySettingsFromReliabilityHub(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openBatterySettings(context)
}
