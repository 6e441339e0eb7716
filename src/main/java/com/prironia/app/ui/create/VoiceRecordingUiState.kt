/*
 * Immutable voice-input status for the create screen. The companion builds the idle state, and
 * each transition returns a copy with the recording flag and status text replaced. The idle,
 * recording and stopping texts come from the screen spec.
 */
package com.prironia.app.ui.create

data class VoiceRecordingUiState(
    val isRecording: Boolean,
    val statusText: String,
) {
    fun recording(spec: CreateReminderScreenSpec): VoiceRecordingUiState = copy(
        isRecording = true,
        statusText = spec.voiceRecordingDescription,
    )

    /**
     * Clears isRecording as soon as stopping starts, while the status shows the spec's stopping
     * description.
     */
    fun stopped(spec: CreateReminderScreenSpec): VoiceRecordingUiState = copy(
        isRecording = false,
        statusText = spec.voiceStoppingDescription,
    )

    /**
     * Leaves isRecording as it was and only replaces the status, so "明天" shows as "识别中：明天".
     */
    fun partial(text: String): VoiceRecordingUiState = copy(
        statusText = "识别中：$text",
    )

    fun recognized(text: String): VoiceRecordingUiState = copy(
        isRecording = false,
        statusText = "识别完成",
    )

    fun error(message: String): VoiceRecordingUiState = copy(
        isRecording = false,
        statusText = message,
    )

    companion object {
        fun idle(spec: CreateReminderScreenSpec): VoiceRecordingUiState = VoiceRecordingUiState(
            isRecording = false,
            statusText = spec.voiceButtonDescription,
        )
    }
}
