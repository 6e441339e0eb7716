/*
 * Holds the current capture state and replaces it on each recording, recognition or failure event;
 * callers read state after each call. Recording and success disable retry, while failure states
 * re-enable it through the default value.
 */
package com.prironia.app.speech

class VoiceCaptureStateMachine(
    val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {
    var state: VoiceCaptureState = VoiceCaptureState()
        private set

    fun startRecording() {
        state = VoiceCaptureState(phase = VoiceCapturePhase.RECORDING, canRetry = false)
    }

    fun stopRecording() {
        // A stop outside recording is ignored, so it cannot overwrite a finished result.
        if (state.phase != VoiceCapturePhase.RECORDING) return
        state = state.copy(
            phase = VoiceCapturePhase.RECOGNIZING,
            failureReason = "",
            canRetry = false,
        )
    }

    fun onFinalText(text: String) {
        val trimmed = text.trim()
        // Whitespace-only text becomes a retryable failure rather than an empty success.
        state = if (trimmed.isBlank()) {
            VoiceCaptureState(
                phase = VoiceCapturePhase.FAILURE,
                failureReason = "没有识别到语音，请直接输入",
            )
        } else {
            VoiceCaptureState(
                phase = VoiceCapturePhase.SUCCESS,
                finalText = trimmed,
                canRetry = false,
            )
        }
    }

    fun onFailure(reason: String) {
        state = VoiceCaptureState(
            phase = VoiceCapturePhase.FAILURE,
            failureReason = reason.ifBlank { "语音识别失败，请直接输入" },
        )
    }

    fun onTimeout() {
        onFailure("语音识别超时，请直接输入或重试")
    }

    fun reset() {
        state = VoiceCaptureState()
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 15_000L
    }
}
