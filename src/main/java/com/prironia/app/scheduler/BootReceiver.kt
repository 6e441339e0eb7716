/*
 * Re-arms stored reminders after a boot, an app update, or a clock or time zone change. A locked
 * boot takes ReminderScheduler's direct-boot path synchronously and returns. Every other accepted
 * action runs on an IO coroutine kept alive by goAsync. That coroutine reads pending occurrences,
 * prunes the scheduler's state to their ids, and then passes them to BootRescheduleHandler, which
 * is told how to recognise occurrences whose guard already fired.
 */
package com.prironia.app.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prironia.app.alert.AlarmReminderActionScheduler
import com.prironia.app.data.local.PrironiaDatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in RESCHEDULE_ACTIONS) return

        // A locked boot never touches the repository or goAsync; only the stored direct-boot state
        // is used.
        if (intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            ReminderScheduler.rescheduleStoredForDirectBoot(context.applicationContext)
            return
        }

        // goAsync lets the broadcast outlive onReceive, and the finally block releases it even
        // when repository or scheduling work throws.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repository = PrironiaDatabaseProvider.repository(context)
                val pendingOccurrenceIds = repository.pendingOccurrences().map { it.occurrence.id }.toSet()
                // Pruning uses the pending ids collected just above, before the handler schedules
                // anything.
                ReminderScheduler.pruneToPendingOccurrences(context, pendingOccurrenceIds)
                BootRescheduleHandler(
                    repository = repository,
                    scheduler = AlarmReminderActionScheduler(context),
                    alreadyDelivered = { occurrenceId -> ReminderScheduler.wasGuardFired(context, occurrenceId) }
                ).reschedulePending()
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private val RESCHEDULE_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED
        )
    }
}
