/*
 * One occurrence of a reminder, with its trigger time and status.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ReminderStatus

data class ReminderEditOccurrence(
    val occurrenceId: Long,
    val triggerAtMillis: Long,
    val status: ReminderStatus,
)
