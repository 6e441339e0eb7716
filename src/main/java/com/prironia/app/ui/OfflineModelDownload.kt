package com.prironia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeOfflineSpeechModel
import com.prironia.app.nativeops.NativeOfflineSpeechModelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the backend for the recommended offline speech model, hands it to the system download
 * manager and waits for the package to be imported; the status tells each step or the failure.
 */
internal fun downloadOfflineModel(
    context: Context,
    coroutineScope: CoroutineScope,
    offlineModelStatus: MutableState<String>,
) {
    offlineModelStatus.value = "正在获取离线语音包..."
    coroutineScope.launch {
        runCatching {
            val model = NativeOfflineSpeechModelManager.fetchRecommendedModel()
            withContext(Dispatchers.IO) { NativeOfflineSpeechModelManager.enqueueDownload(context, model) }
            offlineModelStatus.value = "离线语音包正在后台下载，完成后自动导入"
            runOfflineModelDownloadLoop(context, model, showFeedback = true, statusState = offlineModelStatus)
        }.onFailure { error ->
            offlineModelStatus.value = "离线语音包下载失败：${error.message.orEmpty()}"
        }
    }
}

/**
 * Also counts the model that the download receiver installed on DOWNLOAD_COMPLETE: the pending
 * download is gone and the model is in files/vosk-model.
 */
internal fun importOfflineModel(context: Context, model: NativeOfflineSpeechModel): Boolean =
    installPendingOrDownloadedModel(context, model) || (
        context.getSharedPreferences(NativeOfflineSpeechModelManager.PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(NativeOfflineSpeechModelManager.PREF_VOSK_MODEL_DOWNLOAD_ID, -1L) <= 0L &&
            NativeOfflineSpeechModelManager.isInstalled(context.filesDir)
        )

internal fun showOfflineModelFeedback(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
