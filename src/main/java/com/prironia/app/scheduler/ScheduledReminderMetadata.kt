/*
 * Immutable snapshot of one scheduled reminder: its id, trigger time, text, level and
 * repository-bypass flag.
 */
package com.prironia.app.scheduler

import com.prironia.app.core.model.ReminderLevel

data class ScheduledReminderMetadata(
    val occurrenceId: Long,
    val triggerAtMillis: Long,
    val content: String,
    val level: ReminderLevel,
    val allowWithoutRepository: Boolean,
)
