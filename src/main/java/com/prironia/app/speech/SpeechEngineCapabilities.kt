/*
 * Flags for which speech recognition engines are usable, all false unless set.
 */
package com.prironia.app.speech

data class SpeechEngineCapabilities(
    val systemOnDeviceAvailable: Boolean = false,
    val systemSpeechAvailable: Boolean = false,
    val voskOfflineReady: Boolean = false,
    val sherpaOfflineReady: Boolean = false,
    val cloudAsrConfigured: Boolean = false
)
