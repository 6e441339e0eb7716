/*
 * A no-argument callback that opens the autostart settings screen through
 * NativeReliabilitySettingsLauncher with the held context.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenAutostartSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openAutostartSettings(context)
}
