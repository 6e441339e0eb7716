/*
 * Receives the broadcasts sent by reminder notification buttons and turns each intent action
 * string back into an AlertAction. Intents with no recognised action or no positive occurrence id
 * are dropped. Every accepted action first stops the alert service for that occurrence.
 * STOP_SERVICE then only records the stop. The other actions dismiss the standalone notification
 * and run NotificationActionHandler on an IO coroutine, keeping the broadcast alive with goAsync.
 * The intent() builder produces exactly the action strings and extra that onReceive parses.
 */
package com.prironia.app.alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prironia.app.data.local.PrironiaDatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action.toAlertAction() ?: return
        val occurrenceId = intent.getLongExtra(EXTRA_OCCURRENCE_ID, 0L)
        // A missing extra reads as 0L, so intents without an id stop here.
        if (occurrenceId <= 0L) return

        ReminderAlertService.stop(context, occurrenceId)
        // STOP_SERVICE only marks the occurrence as stopped locally and never reaches the
        // repository or the scheduler.
        if (action == AlertAction.STOP_SERVICE) {
            ActiveReminderStore.markStopped(context, occurrenceId)
            return
        }
        ReminderDueNotifier.dismissStandalone(context, occurrenceId)

        // goAsync lets the coroutine outlive onReceive until finish is called.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val handler = NotificationActionHandler(
                    repository = PrironiaDatabaseProvider.repository(context),
                    scheduler = AlarmReminderActionScheduler(context),
                )
                handler.handle(action = action, occurrenceId = occurrenceId)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val EXTRA_OCCURRENCE_ID = "com.prironia.app.extra.OCCURRENCE_ID"

        fun intent(context: Context, action: AlertAction, occurrenceId: Long): Intent {
            return Intent(context, NotificationActionReceiver::class.java)
                .setAction(action.toIntentAction())
                .putExtra(EXTRA_OCCURRENCE_ID, occurrenceId)
        }

        /**
         * This mapping and toAlertAction below must stay inverse to each other, or actions sent
         * through intent() will be ignored.
         */
        fun AlertAction.toIntentAction(): String {
            return when (this) {
                AlertAction.ACKNOWLEDGE -> ACTION_ACKNOWLEDGE
                AlertAction.SNOOZE_5_MINUTES -> ACTION_SNOOZE_5_MINUTES
                AlertAction.STOP_SERVICE -> ACTION_STOP_SERVICE
            }
        }

        private fun String?.toAlertAction(): AlertAction? {
            return when (this) {
                ACTION_ACKNOWLEDGE -> AlertAction.ACKNOWLEDGE
                ACTION_SNOOZE_5_MINUTES -> AlertAction.SNOOZE_5_MINUTES
                ACTION_STOP_SERVICE -> AlertAction.STOP_SERVICE
                else -> null
            }
        }

        const val ACTION_ACKNOWLEDGE = "com.prironia.app.action.ACKNOWLEDGE_REMINDER"
        const val ACTION_SNOOZE_5_MINUTES = "com.prironia.app.action.SNOOZE_REMINDER_5_MINUTES"
        const val ACTION_STOP_SERVICE = "com.prironia.app.action.STOP_REMINDER_SERVICE"
    }
}
