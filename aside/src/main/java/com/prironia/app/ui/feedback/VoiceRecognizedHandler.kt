/*
 * Applies a recognition result: content is rebuilt from the pre-recording base text plus the new
 * text rather than appended, and the recording duration is stored for submission.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

private class VoiceRecognizedHandler(
    private val voiceBaseContent: MutableState<String>,
    private val content: MutableState<String>,
    private val voiceSeconds: MutableState<Int>,
    private val status: MutableState<String>
) : (String, Int) -> Unit {
    override fun invoke(text: String, duration: Int) {
        setContent(content, mergeFeedbackVoiceText(getVoiceBaseContent(voiceBaseContent), text))
        setVoiceSeconds(voiceSeconds, duration)
        setStatus(status, "已识别语音，可继续编辑后提交")
    }
}
