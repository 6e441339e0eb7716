/*
 * Installs an offline speech model that is ready, and returns whether one was installed; any
 * Throwable is caught and returned as a failed Result.
 */
package com.prironia.app.ui

import android.content.Context
import com.prironia.app.nativeops.NativeOfflineSpeechModelManager

internal fun importLocalOfflineModel(context: Context): Result<Boolean> =
    try {
        // Because of the short-circuit ||, the downloaded-package install runs only when the
        // pending-download install returns false.
        Result.success(
            NativeOfflineSpeechModelManager.installPendingDownloadIfReady(context) ||
                NativeOfflineSpeechModelManager.installDownloadedPackageIfReady(context),
        )
    } catch (error: Throwable) {
        Result.failure(error)
    }
