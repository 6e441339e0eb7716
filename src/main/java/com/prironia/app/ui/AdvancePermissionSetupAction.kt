/*
 * Advances permission setup from a fresh permission snapshot when the context is an Activity;
 * otherwise it opens the app settings page instead.
 */
package com.prironia.app.ui

import android.app.Activity
import android.content.Context

import com.prironia.app.nativeops.NativePermissionSnapshot
import com.prironia.app.nativeops.NativeReliabilitySettingsLauncher

internal class AdvancePermissionSetupAction(
    private val context: Context,
    private val appContext: Context
) : () -> Unit {
    override fun invoke() {
        // The as? cast yields null for any non-Activity context, which selects the fallback
        // branch.
        val activity = context as? Activity
        if (activity != null) {
            NativeReliabilitySettingsLauncher.advancePermissionSetup(activity, NativePermissionSnapshot.read(appContext))
        } else {
            NativeReliabilitySettingsLauncher.openAppSettings(context)
        }
    }
}
