/*
 * Tries installing a pending download first and, only if that returns false, the model's
 * downloaded package. Any exception yields false.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeOfflineSpeechModel
import com.prironia.app.nativeops.NativeOfflineSpeechModelManager

internal fun installPendingOrDownloadedModel(context: Context, model: NativeOfflineSpeechModel): Boolean {
    return runCatching {
        NativeOfflineSpeechModelManager.installPendingDownloadIfReady(context) ||
            NativeOfflineSpeechModelManager.installDownloadedPackageIfReady(context, model)
    }.getOrDefault(false)
}
