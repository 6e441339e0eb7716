/*
 * Immutable value for one repeat occurrence: its id, its trigger time in milliseconds, its status
 * and whether it has occurred.
 */
package com.prironia.app.ui.all

import com.prironia.app.core.model.ReminderStatus

data class RepeatOccurrenceUiItem(
    val occurrenceId: Long,
    val triggerAtMillis: Long,
    val status: ReminderStatus,
    val hasOccurred: Boolean
)
