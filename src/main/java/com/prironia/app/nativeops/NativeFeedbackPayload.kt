/*
 * Feedback fields before serialization; defaults leave optional text empty and type as suggestion.
 */
package com.prironia.app.nativeops

data class NativeFeedbackPayload(
    val content: String,
    val contact: String = "",
    val type: String = "suggestion",
    val voiceSeconds: Int = 0,
    val asrEngine: String = "",
    val diagnosticJson: String = "",
)
