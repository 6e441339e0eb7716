/*
 * Asks in one system dialog for whichever runtime permissions are still missing. The microphone is
 * always checked, while notifications are checked only from Android 13 (API 33), where
 * POST_NOTIFICATIONS is a runtime permission.
 */
package com.prironia.app.nativeops

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Requests the microphone permission and, on Android 13+, the notification
 * permission when they are not yet granted.
 */
object NativeRuntimePermissionRequester {
    private const val REQUEST_CORE_PERMISSIONS = 2101

    fun requestCorePermissions(activity: Activity): Boolean {
        val requested = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requested += Manifest.permission.RECORD_AUDIO
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requested += Manifest.permission.POST_NOTIFICATIONS
        }
        // Returns false when nothing is missing and true when a request was started. The user's
        // answer arrives later in the activity's permission result callback under
        // REQUEST_CORE_PERMISSIONS.
        if (requested.isEmpty()) return false
        ActivityCompat.requestPermissions(activity, requested.toTypedArray(), REQUEST_CORE_PERMISSIONS)
        return true
    }
}
