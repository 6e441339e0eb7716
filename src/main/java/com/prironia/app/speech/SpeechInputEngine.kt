/*
 * Contract for one recognizer that reports availability, streams results to a listener, and can be
 * stopped and released.
 */
package com.prironia.app.speech

interface SpeechInputEngine {
    val kind: SpeechEngineKind
    fun isAvailable(): Boolean
    fun start(listener: SpeechInputListener)
    fun stop()
    fun release()
}
