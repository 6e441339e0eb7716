/*
 * Contract for scheduling one occurrence at a trigger time. By default, cancel does nothing.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ReminderLevel

interface ReminderCreationScheduler {
    fun schedule(occurrenceId: Long, triggerAtMillis: Long, content: String, level: ReminderLevel)

    fun cancel(occurrenceId: Long) = Unit
}
