/*
 * Checks every five seconds for an offline model to import, for up to 120 checks. On the first
 * successful import it updates the shared status state and, if requested, shows feedback, then
 * stops.
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeOfflineSpeechModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runOfflineModelDownloadLoop(
    context: Context,
    model: NativeOfflineSpeechModel,
    showFeedback: Boolean,
    statusState: MutableState<String>,
) {
    // 120 rounds of 5,000 ms cap the wait at ten minutes. If no import succeeds by then, the loop
    // ends and the status is left unchanged.
    repeat(120) {
        delay(5_000)
        // The import runs on the IO dispatcher, so the blocking work stays off the caller's
        // thread.
        val imported = withContext(Dispatchers.IO) {
            importOfflineModel(context, model)
        }
        if (imported) {
            statusState.value = "离线语音包已安装，可作为系统语音不可用时的兜底"
            if (showFeedback) showOfflineModelFeedback(context, statusState.value)
            return
        }
    }
}
