/*
 * Applies the user's choice on a reminder alert to stored occurrences and to the alarm schedule.
 * Every public entry point ignores ids of zero or below. Each path first changes the occurrence
 * through the repository, then cancels that occurrence's scheduled alert. Acknowledging may also
 * create and schedule the next repeat. Snoozing schedules whatever new occurrence id the
 * repository returns. Time comes from the injected clock, so tests can fix "now".
 */
package com.prironia.app.alert

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.data.ReminderRepository

class NotificationActionHandler(
    private val repository: ReminderRepository,
    private val scheduler: ReminderActionScheduler,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun handle(action: AlertAction, occurrenceId: Long) {
        if (occurrenceId <= 0L) return
        when (action) {
            AlertAction.ACKNOWLEDGE -> acknowledge(occurrenceId)
            AlertAction.SNOOZE_5_MINUTES -> snoozeFiveMinutes(occurrenceId)
            // Stopping the alert service changes no stored state, so the handler does nothing for
            // it.
            AlertAction.STOP_SERVICE -> Unit
        }
    }

    suspend fun snooze(occurrenceId: Long, delayMillis: Long) {
        if (occurrenceId <= 0L) return
        snooze(
            occurrenceId = occurrenceId,
            delayMillis = delayMillis.coerceAtLeast(1L),
            baseTimeMillis = nowMillis(),
        )
    }

    suspend fun startNow(occurrenceId: Long) {
        if (occurrenceId <= 0L) return
        repository.startOccurrence(occurrenceId)
        scheduler.cancel(occurrenceId)
    }

    suspend fun cancel(occurrenceId: Long) {
        if (occurrenceId <= 0L) return
        repository.cancelOccurrence(occurrenceId)
        scheduler.cancel(occurrenceId)
    }

    private suspend fun acknowledge(occurrenceId: Long) {
        val completed = repository.completeOccurrence(occurrenceId)
        // The schedule is cancelled even when completion reports false, so a stale alarm cannot
        // fire for this occurrence.
        scheduler.cancel(occurrenceId)
        if (!completed) return

        // A null result means there is no repeat to arm, and the method ends here.
        val nextOccurrence = repository.createNextRepeatOccurrence(occurrenceId) ?: return
        val nextItem = repository.findOccurrenceItem(nextOccurrence.id)
        scheduler.schedule(
            occurrenceId = nextOccurrence.id,
            triggerAtMillis = nextOccurrence.triggerAtMillis,
            content = nextItem?.reminder?.content.orEmpty(),
            level = nextItem?.reminder?.level ?: ReminderLevel.STRONG,
        )
    }

    private suspend fun snoozeFiveMinutes(occurrenceId: Long) {
        snooze(
            occurrenceId = occurrenceId,
            delayMillis = FIVE_MINUTES_MILLIS,
            baseTimeMillis = nowMillis(),
        )
    }

    private suspend fun snooze(
        occurrenceId: Long,
        delayMillis: Long,
        baseTimeMillis: Long,
    ) {
        // The item is read before snoozeOccurrence, so content and level come from the occurrence
        // being snoozed.
        val item = repository.findOccurrenceItem(occurrenceId)
        // For example, a base time of 1_000_000 plus the five-minute delay of 300_000 gives
        // 1_300_000.
        val nextTriggerAtMillis = baseTimeMillis + delayMillis
        val nextOccurrenceId = repository.snoozeOccurrence(
            occurrenceId = occurrenceId,
            snoozedTriggerAtMillis = nextTriggerAtMillis,
        )
        scheduler.cancel(occurrenceId)
        // When the repository returns no new id, nothing is rescheduled; the original alarm is
        // already cancelled.
        if (nextOccurrenceId == null) return
        scheduler.schedule(
            occurrenceId = nextOccurrenceId,
            triggerAtMillis = nextTriggerAtMillis,
            content = item?.reminder?.content.orEmpty(),
            level = item?.reminder?.level ?: ReminderLevel.STRONG,
        )
    }

    companion object {
        const val FIVE_MINUTES_MILLIS = 5 * 60_000L
    }
}
