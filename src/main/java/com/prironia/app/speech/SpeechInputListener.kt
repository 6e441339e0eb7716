/*
 * Callbacks an engine uses to report readiness, partial and final text, errors and stopping;
 * status and level updates default to no-ops.
 */
package com.prironia.app.speech

interface SpeechInputListener {
    fun onReady()
    fun onStatus(message: String) = Unit
    fun onLevel(level: Int) = Unit
    fun onPartial(text: String)
    fun onFinal(text: String)
    fun onError(message: String)
    fun onStopped()
}
