/*
 * Interface the action handler uses to arm or cancel an occurrence's alert at a given time.
 */
package com.prironia.app.alert

import com.prironia.app.core.model.ReminderLevel

interface ReminderActionScheduler {
    fun schedule(
        occurrenceId: Long,
        triggerAtMillis: Long,
        content: String,
        level: ReminderLevel,
    )

    fun cancel(occurrenceId: Long)
}
