/*
 * A reliability-hub callback that opens the autostart settings through
 * NativeReliabilitySettingsLauncher, the same call that OpenAutostartSettingsAction makes.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenAutostartSettingsFromReliabilityHub(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openAutostartSettings(context)
}
