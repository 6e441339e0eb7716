/*
 * Output of one accumulator step; defaults let error and progress updates set only their relevant
 * fields.
 */
package com.prironia.app.speech

data class TencentRealtimeAsrUpdate(
    val displayText: String = "",
    val finalText: String = "",
    val isFinal: Boolean = false,
    val errorMessage: String = ""
)
