/*
 * A reliability-hub callback that opens the exact alarm settings screen through
 * NativeReliabilitySettingsLauncher, using the held context on each call.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class OpenExactAlarmSettingsFromReliabilityHub(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = NativeReliabilitySettingsLauncher.openExactAlarmSettings(context)
}
