/*
 * Lists the recognition backends that a decision or a user option can refer to.
 */
package com.prironia.app.speech

enum class SpeechEngineKind {
    SYSTEM_ON_DEVICE,
    SYSTEM_SPEECH,
    SHERPA_OFFLINE,
    VOSK_OFFLINE,
    CLOUD_ASR,
}
