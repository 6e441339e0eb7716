/*
 * Snapshot of a capture: phase, recognized text, failure message, retry flag.
 */
package com.prironia.app.speech

data class VoiceCaptureState(
    val phase: VoiceCapturePhase = VoiceCapturePhase.IDLE,
    val finalText: String = "",
    val failureReason: String = "",
    val canRetry: Boolean = true,
)
