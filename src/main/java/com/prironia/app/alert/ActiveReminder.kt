/*
 * Holds one reminder occurrence as the store keeps it: id, text, level, ringing flag and mode.
 */
package com.prironia.app.alert

import com.prironia.app.core.model.ReminderLevel

data class ActiveReminder(
    val occurrenceId: Long,
    val content: String,
    val level: ReminderLevel,
    val ringing: Boolean,
    val mode: ActiveReminderMode = ActiveReminderMode.DUE
)
