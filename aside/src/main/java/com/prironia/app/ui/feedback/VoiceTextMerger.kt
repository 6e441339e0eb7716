/*
 * Rebuilds content from the stored base text and the given speech text, leaving duration and
 * status unchanged.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

private class VoiceTextMerger(
    private val voiceBaseContent: MutableState<String>,
    private val content: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        setContent(content, mergeFeedbackVoiceText(getVoiceBaseContent(voiceBaseContent), text))
    }
}
