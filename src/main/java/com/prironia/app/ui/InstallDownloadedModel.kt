/*
 * Forwards to the manager's downloaded-package install for the model and returns its Boolean
 * result. Exceptions are not caught here.
 */
package com.prironia.app.ui

import android.content.Context

import com.prironia.app.nativeops.NativeOfflineSpeechModel
import com.prironia.app.nativeops.NativeOfflineSpeechModelManager

internal fun installDownloadedModel(context: Context, model: NativeOfflineSpeechModel): Boolean {
    return NativeOfflineSpeechModelManager.installDownloadedPackageIfReady(context, model)
}
