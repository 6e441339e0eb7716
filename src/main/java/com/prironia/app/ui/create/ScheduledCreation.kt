/*
 * Holds one scheduled occurrence: id, trigger time in millis, content and level.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ReminderLevel

data class ScheduledCreation(
    val occurrenceId: Long,
    val triggerAtMillis: Long,
    val content: String,
    val level: ReminderLevel,
)
