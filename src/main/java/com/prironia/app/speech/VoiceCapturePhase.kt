/*
 * Stages of one voice capture, from idle through recognition outcome.
 */
package com.prironia.app.speech

enum class VoiceCapturePhase {
    IDLE,
    RECORDING,
    RECOGNIZING,
    SUCCESS,
    FAILURE,
}
