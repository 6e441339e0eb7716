/*
 * Result of one detector observation: whether speech began and which auto-stop fires.
 */
package com.prironia.app.speech

data class VoiceActivityDecision(
    val speechStarted: Boolean,
    val shouldStopForSpeechSilence: Boolean = false,
    val shouldStopForNoSpeech: Boolean = false,
)
