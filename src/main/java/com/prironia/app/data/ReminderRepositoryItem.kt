/*
 * Pairs a reminder with one of its occurrences as a single value.
 */
package com.prironia.app.data

import com.prironia.app.core.model.Reminder
import com.prironia.app.core.model.ReminderOccurrence

data class ReminderRepositoryItem(
    val reminder: Reminder,
    val occurrence: ReminderOccurrence,
)
