/*
 * Runs at launch to bring alerts and alarms in line with the repository's pending occurrences. It
 * may stop all alerts, then prunes scheduled entries to the pending ids. Next it reschedules the
 * pending occurrences through BootRescheduleHandler, using rescheduleFilter as the
 * already-delivered filter. Last, it prewarms the realtime speech session.
 */
package com.prironia.app.ui

import android.content.Context
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.AlarmReminderActionScheduler
import com.prironia.app.alert.ReminderAlertService
import com.prironia.app.data.ReminderRepository
import com.prironia.app.scheduler.BootRescheduleHandler
import com.prironia.app.scheduler.ReminderScheduler
import com.prironia.app.speech.RealtimeAsrSessionPrewarmer

internal suspend fun rescheduleOnLaunch(
    homeRepository: ReminderRepository,
    appContext: Context,
): Result<Unit> {
    val pendingOccurrences = homeRepository.pendingOccurrences()
    val activeState = ActiveReminderStore.current(appContext)
    // A ringing alert is only kept while its occurrence is still pending.
    val currentStillCountsAsNow = activeState == null || !activeState.ringing || pendingOccurrences.any {
        it.occurrence.id == activeState.occurrenceId
    }
    // For example, if only id 5 is pending while id 7 is ringing, currentStillCountsAsNow is false
    // and every alert stops.
    if (pendingOccurrences.isEmpty() || !currentStillCountsAsNow) {
        ReminderAlertService.stopAll(appContext)
    }
    ReminderScheduler.pruneToPendingOccurrences(
        context = appContext,
        pendingOccurrenceIds = pendingOccurrences.mapTo(mutableSetOf()) { it.occurrence.id },
    )
    BootRescheduleHandler(
        repository = homeRepository,
        scheduler = AlarmReminderActionScheduler(appContext),
        alreadyDelivered = appContext.rescheduleFilter(),
    ).reschedulePending()
    // Only a failure during prewarm becomes a failed Result; exceptions from the earlier steps
    // reach the caller.
    return runCatching { RealtimeAsrSessionPrewarmer.prewarm() }
}
