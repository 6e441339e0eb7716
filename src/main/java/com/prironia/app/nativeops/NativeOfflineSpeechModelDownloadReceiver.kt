/*
 * Handles DownloadManager completion broadcasts by passing the download id to
 * NativeOfflineSpeechModelManager to finish installation, logging any failure.
 */
package com.prironia.app.nativeops

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NativeOfflineSpeechModelDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // A missing id extra yields -1 and is ignored; runCatching keeps an install exception from
        // escaping onReceive.
        if (downloadId <= 0L) return
        runCatching {
            NativeOfflineSpeechModelManager.completeDownload(context, downloadId)
        }.onFailure { error ->
            Log.e("TigexingOfflineModel", "Offline speech model install failed", error)
        }
    }
}
