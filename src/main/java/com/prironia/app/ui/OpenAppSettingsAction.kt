/*
 * A no-argument callback that opens the app settings screen through
 * NativeReliabilitySettingsLauncher with the held context.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenAppSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openAppSettings(context)
}
