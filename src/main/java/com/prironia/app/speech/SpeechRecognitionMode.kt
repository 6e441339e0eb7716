/*
 * Modes that SpeechEngineRouter maps to fixed engine candidate orders, one branch per mode.
 */
package com.prironia.app.speech

enum class SpeechRecognitionMode {
    PRIVACY_FIRST,
    OFFLINE_ONLY,
    ACCURACY_FIRST,
    LOCAL_FIRST_AUTO,
    AUTO_SYSTEM_API_VOSK,
    API_FIRST,
    SYSTEM_ONLY,
    VOSK_ONLY
}
