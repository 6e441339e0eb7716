/*
 * Pairs a chosen engine kind with its network need and a disclosure text.
 */
package com.prironia.app.speech

data class SpeechEngineDecision(
    val engine: SpeechEngineKind?,
    val requiresNetwork: Boolean,
    val disclosure: String,
) {
    /**
     * False for a null engine and for SYSTEM_SPEECH or CLOUD_ASR.
     */
    val isOffline: Boolean
        get() = engine == SpeechEngineKind.SYSTEM_ON_DEVICE ||
            engine == SpeechEngineKind.SHERPA_OFFLINE ||
            engine == SpeechEngineKind.VOSK_OFFLINE
}
