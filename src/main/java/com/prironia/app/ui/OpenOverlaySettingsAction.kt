/*
 * A no-argument callback that opens the overlay settings screen through
 * NativeReliabilitySettingsLauncher with the held context.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenOverlaySettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openOverlaySettings(context)
}
