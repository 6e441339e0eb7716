package com.prironia.app.nativeops

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NativeFeedbackCenter {
    suspend fun submit(
        context: Context,
        content: String,
        contact: String,
        type: String,
        voiceSeconds: Int,
        voiceTextSource: String,
        submitter: NativeFeedbackSubmitter = NativeFeedbackClient(),
    ): NativeFeedbackSubmitResult = withContext(Dispatchers.IO) {
        if (content.isBlank()) return@withContext NativeFeedbackSubmitResult(false, "请先填写反馈内容")
        val payload = NativeFeedbackPayload(content, contact, type, voiceSeconds, asrEngine = voiceTextSource)
        runCatching { submitter.submit(NativeAuthStore.authToken(context), payload) }.fold(
            onSuccess = { NativeFeedbackSubmitResult(true, "反馈已提交，感谢你的建议") },
            onFailure = { NativeFeedbackSubmitResult(false, "反馈提交失败，请稍后重试") },
        )
    }
}
