/*
 * Submits the feedback form once per tap. It checks the submitting flag, shows a progress status,
 * then in a coroutine sends content, contact, type and voice length to
 * NativeFeedbackCenter.submit. The result message becomes the status either way, and only a
 * successful result clears the form.
 */
package com.prironia.app.ui.feedback

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prironia.app.nativeops.NativeFeedbackCenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FeedbackSubmitAction(
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val type: MutableState<String>,
    private val voiceSeconds: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // A tap during a running submission returns here, so the flag is set before launching.
        if (getSubmitting(submitting)) return
        setSubmitting(submitting, true)
        setStatus(status, "正在提交反馈...")
        scope.launch {
            val submittedVoiceSeconds = getVoiceSeconds(voiceSeconds)
            val result = NativeFeedbackCenter.submit(
                context = context,
                content = getContent(content),
                contact = getContact(contact),
                type = getType(type),
                voiceSeconds = submittedVoiceSeconds,
                // Only tag the voice text source when a recording was used.
                voiceTextSource = if (getVoiceSeconds(voiceSeconds) > 0) "android_local_first" else ""
            )
            setSubmitting(submitting, false)
            setStatus(status, result.message)
            // Type is kept after success; on failure all fields stay so the user can resubmit.
            if (result.ok) {
                setContent(content, "")
                setContact(contact, "")
                setVoiceSeconds(voiceSeconds, 0)
            }
        }
    }
}
