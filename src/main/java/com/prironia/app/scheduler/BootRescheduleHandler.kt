/*
 * Reschedules every pending occurrence through the injected scheduler, dropping overdue
 * occurrences that alreadyDelivered reports as done. The clock and delivery check are injectable,
 * and by default nothing counts as delivered.
 */
package com.prironia.app.scheduler

import com.prironia.app.alert.ReminderActionScheduler
import com.prironia.app.data.ReminderRepository
import kotlin.math.max

class BootRescheduleHandler(
    private val repository: ReminderRepository,
    private val scheduler: ReminderActionScheduler,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val alreadyDelivered: (Long) -> Boolean = { false }
) {
    // With now = 5000, an occurrence due at 1000 and not delivered is scheduled at 5000, one due
    // at 9000 keeps 9000, and an overdue delivered one is skipped.
    suspend fun reschedulePending() {
        val now = nowMillis()
        repository.pendingOccurrences()
            .filterNot { occurrence ->
                occurrence.occurrence.triggerAtMillis <= now && alreadyDelivered(occurrence.occurrence.id)
            }
            .forEach { occurrence ->
                scheduler.schedule(
                    occurrenceId = occurrence.occurrence.id,
                    triggerAtMillis = max(occurrence.occurrence.triggerAtMillis, now),
                    content = occurrence.reminder.content,
                    level = occurrence.reminder.level
                )
            }
    }
}
