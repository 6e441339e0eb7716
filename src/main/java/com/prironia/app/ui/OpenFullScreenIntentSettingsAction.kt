/*
 * A no-argument callback that opens the full-screen intent settings screen through
 * NativeReliabilitySettingsLauncher, using the held context on each call.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenFullScreenIntentSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openFullScreenIntentSettings(context)
}
