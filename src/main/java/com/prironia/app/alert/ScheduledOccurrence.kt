/*
 * Bundles one occurrence's id, trigger instant in millis, content and level.
 */
package com.prironia.app.alert

import com.prironia.app.core.model.ReminderLevel

data class ScheduledOccurrence(
    val occurrenceId: Long,
    val triggerAtMillis: Long,
    val content: String,
    val level: ReminderLevel
)
