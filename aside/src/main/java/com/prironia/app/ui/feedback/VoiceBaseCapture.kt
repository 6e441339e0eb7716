package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

// Remembers the text typed before recording so recognized speech is merged onto it.
private class VoiceBaseCapture(
    private val content: MutableState<String>,
    private val voiceBaseContent: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Trailing whitespace is dropped from the stored base; typed text is otherwise kept
        // unchanged.
        setVoiceBaseContent(voiceBaseContent, getContent(content).trimEnd())
    }
}
