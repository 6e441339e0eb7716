/*
 * Bundles a reminder with a list of reminder occurrences as one value.
 */
package com.prironia.app.data

import com.prironia.app.core.model.Reminder
import com.prironia.app.core.model.ReminderOccurrence

data class CreatedReminderOccurrences(
    val reminder: Reminder,
    val occurrences: List<ReminderOccurrence>,
)
