/*
 * Receives the guard wake alarm for one occurrence and starts ReminderGuardService only when the
 * action and id are valid, the user is unlocked, and ReminderScheduler still wants that occurrence
 * guarded. The intent factory builds the explicit intent that these checks accept.
 */
package com.prironia.app.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderGuardWakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val occurrenceId = intent.getLongExtra(EXTRA_OCCURRENCE_ID, 0L)
        // A missing id reads as 0 and is rejected along with negative ids.
        if (intent.action != ACTION_WAKE_GUARD || occurrenceId <= 0L) return
        // The guard service is only started once the user has unlocked the device.
        val applicationContext = context.applicationContext
        if (!DirectBootState.isUserUnlocked(applicationContext)) return
        // ReminderScheduler decides per occurrence, so a stale alarm for an occurrence it no
        // longer guards is ignored.
        if (!ReminderScheduler.shouldGuardOccurrence(applicationContext, occurrenceId)) return
        ReminderGuardService.ensureRunning(applicationContext)
    }

    companion object {
        private const val ACTION_WAKE_GUARD = "com.prironia.app.action.WAKE_REMINDER_GUARD"
        private const val EXTRA_OCCURRENCE_ID = "com.prironia.app.extra.GUARD_OCCURRENCE_ID"

        /**
         * Produces an intent with exactly the action and extra that onReceive checks, so callers
         * need not know the private keys.
         */
        fun intent(context: Context, occurrenceId: Long): Intent =
            Intent(context, ReminderGuardWakeReceiver::class.java)
                .setAction(ACTION_WAKE_GUARD)
                .putExtra(EXTRA_OCCURRENCE_ID, occurrenceId)
    }
}
