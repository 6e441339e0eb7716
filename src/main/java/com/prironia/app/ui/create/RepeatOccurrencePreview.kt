/*
 * One trigger time shown in a repeat preview, flagged if already occurred.
 */
package com.prironia.app.ui.create

data class RepeatOccurrencePreview(
    val triggerAtMillis: Long,
    val hasOccurred: Boolean,
)
