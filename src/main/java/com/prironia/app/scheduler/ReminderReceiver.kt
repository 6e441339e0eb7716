/*
 * Turns a reminder-due broadcast into a running alert: an active-reminder entry, a standalone
 * notification for non-WEAK levels, the alert service and an attempt to open the due screen.
 * Before the user unlocks the device, it delivers only when the intent matches the scheduler's
 * stored pending reminder. Intents flagged to allow delivery without the repository fire at once.
 * Otherwise it reads the occurrence from the database on an IO coroutine, kept alive with goAsync,
 * and either fires or cancels the alarm. fire claims delivery first, so a repeated broadcast for
 * the same id produces no second alert, and it releases the claim if any step throws.
 */
package com.prironia.app.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.ReminderAlertService
import com.prironia.app.alert.ReminderDueNotifier
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id reads as 0, which is rejected together with any other action.
        val occurrenceId = intent.getLongExtra(EXTRA_OCCURRENCE_ID, 0L)
        if (intent.action != ACTION_REMINDER_DUE || occurrenceId <= 0L) return
        // Missing or blank content falls back to the same text intent() uses by default, e.g. id
        // 42 gives "Reminder #42".
        val content = intent.getStringExtra(EXTRA_CONTENT).orEmpty().ifBlank { "Reminder #$occurrenceId" }
        // An absent or unknown level name makes valueOf throw; runCatching turns that into null,
        // so the level falls back to STRONG.
        val level = intent.getStringExtra(EXTRA_LEVEL)
            ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() }
            ?: ReminderLevel.STRONG
        val appContext = context.applicationContext
        // This branch never opens the repository; a match against the stored pending reminder is
        // the only way to deliver, and a mismatch drops the broadcast silently.
        if (!DirectBootState.isUserUnlocked(appContext)) {
            if (ReminderScheduler.matchesStoredPendingReminder(appContext, occurrenceId, content, level)) {
                fire(appContext, occurrenceId, content, level, allowWithoutRepository = true)
            }
            return
        }
        // Intents built with allowWithoutRepository = true skip both the database lookup and the
        // stored-pending check.
        if (intent.getBooleanExtra(EXTRA_ALLOW_WITHOUT_REPOSITORY, false)) {
            fire(context, occurrenceId, content, level, allowWithoutRepository = true)
            return
        }

        // goAsync keeps the broadcast alive after onReceive returns; the finally block below must
        // call finish on every path, including exceptions.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repository = PrironiaDatabaseProvider.repository(appContext)
                val currentItem = repository.findOccurrenceItem(occurrenceId)
                val matchesStoredPending = ReminderScheduler.matchesStoredPendingReminder(
                    context = appContext,
                    occurrenceId = occurrenceId,
                    content = content,
                    level = level,
                )
                // UPCOMING delivers, a missing row delivers only with a stored pending match, and
                // any other status leads to cancellation.
                val shouldDeliver = ReminderRepositoryDeliveryPolicy.shouldDeliver(
                    repositoryStatus = currentItem?.occurrence?.status,
                    hasStoredPendingMatch = matchesStoredPending,
                )
                if (shouldDeliver) {
                    // The repository-bypass flag is set only when the row was missing, i.e. when
                    // delivery rests on the stored pending match.
                    fire(
                        context = appContext,
                        occurrenceId = occurrenceId,
                        content = content,
                        level = level,
                        allowWithoutRepository = currentItem == null,
                    )
                } else {
                    // Cancels the scheduled alarm for an occurrence that is no longer upcoming, or
                    // one with no row and no stored pending match.
                    ReminderScheduler(context.applicationContext).cancel(occurrenceId)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "ReminderReceiver"
        const val ACTION_REMINDER_DUE = "com.prironia.app.action.REMINDER_DUE"
        const val EXTRA_OCCURRENCE_ID = "com.prironia.app.extra.OCCURRENCE_ID"
        const val EXTRA_CONTENT = "com.prironia.app.extra.CONTENT"
        const val EXTRA_LEVEL = "com.prironia.app.extra.LEVEL"
        const val EXTRA_ALLOW_WITHOUT_REPOSITORY = "com.prironia.app.extra.ALLOW_WITHOUT_REPOSITORY"

        /**
         * Builds the intent onReceive parses; the level travels as its enum name so that valueOf
         * restores it.
         */
        fun intent(
            context: Context,
            occurrenceId: Long,
            content: String = "Reminder #$occurrenceId",
            level: ReminderLevel = ReminderLevel.STRONG,
            allowWithoutRepository: Boolean = false,
        ): Intent {
            return Intent(context, ReminderReceiver::class.java)
                .setAction(ACTION_REMINDER_DUE)
                .putExtra(EXTRA_OCCURRENCE_ID, occurrenceId)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_LEVEL, level.name)
                .putExtra(EXTRA_ALLOW_WITHOUT_REPOSITORY, allowWithoutRepository)
        }

        /**
         * Returns true once delivery has started and false when the claim is refused or a delivery
         * step throws.
         */
        fun fire(
            context: Context,
            occurrenceId: Long,
            content: String,
            level: ReminderLevel,
            reconcileGuard: Boolean = true,
            allowWithoutRepository: Boolean = false,
        ): Boolean {
            // The claim makes delivery happen at most once per id: a second call for the same
            // occurrence logs and returns false without alerting.
            val claimedDelivery = ReminderScheduler.claimAlertDelivery(context, occurrenceId)
            if (!claimedDelivery) {
                Log.i(TAG, "Reminder delivery already claimed or suppressed id=$occurrenceId")
                return false
            }
            return try {
                // The entry is stored with ringing = false before the alert service starts.
                ActiveReminderStore.activate(
                    context = context,
                    occurrenceId = occurrenceId,
                    content = content,
                    level = level,
                    ringing = false,
                )
                // WEAK reminders get the active entry only: no standalone notification, and
                // ReminderAlertService.start starts nothing for them.
                if (level != ReminderLevel.WEAK) {
                    ReminderDueNotifier.postStandaloneReminder(
                        context = context,
                        id = occurrenceId,
                        content = content,
                        level = level,
                    )
                }
                ReminderAlertService.start(
                    context = context,
                    id = occurrenceId,
                    content = content,
                    level = level,
                    allowWithoutRepository = allowWithoutRepository,
                )
                // A blocked activity launch is only logged; delivery still counts as started
                // because the notification and service are already in place.
                runCatching {
                    val activityIntent = Intent(context, PrironiaNativeActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        )
                    context.startActivity(
                        ActiveReminderStore.putExtras(
                            intent = activityIntent,
                            occurrenceId = occurrenceId,
                            content = content,
                            level = level,
                        ),
                    )
                }.onFailure { error ->
                    Log.w(TAG, "Direct due-screen launch was blocked id=$occurrenceId", error)
                }
                Log.i(TAG, "Reminder due delivery started id=$occurrenceId")
                // Only deliveries that bypassed the repository are recorded in the self-test
                // store.
                if (allowWithoutRepository) {
                    ReminderReliabilitySelfTestStore.markDelivered(
                        context = context,
                        occurrenceId = occurrenceId,
                        deliveredAtMillis = System.currentTimeMillis(),
                    )
                }
                // Callers can pass reconcileGuard = false to skip the guard reconcile; the default
                // runs it after each successful delivery.
                if (reconcileGuard) {
                    ReminderGuardService.reconcile(context)
                }
                true
            } catch (error: Throwable) {
                // Releasing the claim lets a later attempt deliver again; steps that already ran,
                // such as the active entry or the notification, are left as they are.
                ReminderScheduler.releaseAlertDeliveryClaim(context, occurrenceId)
                Log.e(TAG, "Reminder delivery start failed id=$occurrenceId", error)
                false
            }
        }
    }
}
