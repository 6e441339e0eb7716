/*
 * Handles pre-alert broadcasts for one reminder occurrence, using intents built by the companion's
 * intent(). It parses the id, content, level, stage and a flag from the intent, then decides on an
 * IO coroutine whether to deliver. While the device is locked, only flagged occurrences that match
 * the scheduler's stored pending metadata go ahead. Once unlocked, unflagged occurrences must pass
 * ReminderRepositoryDeliveryPolicy, which uses the repository status and that same match. A
 * suppression check follows, then the stage picks a banner, the small-window pre-alert or an
 * escalation stage of ReminderAlertService.
 */
package com.prironia.app.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prironia.app.alert.ReminderAlertService
import com.prironia.app.alert.ReminderDueNotifier
import com.prironia.app.alert.ReminderEscalationStage
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.data.local.PrironiaDatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReminderPreAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the action set by intent() is handled; any other broadcast returns without work.
        if (intent.action != ACTION_PRE_ALERT) return
        val occurrenceId = intent.getLongExtra(EXTRA_OCCURRENCE_ID, 0L)
        // A missing id reads as 0L, so absent or non-positive ids drop the broadcast.
        if (occurrenceId <= 0L) return
        // Blank or missing content falls back to a label built from the id, e.g. id 42 gives
        // "Reminder #42".
        val content = intent.getStringExtra(EXTRA_CONTENT).orEmpty().ifBlank { "Reminder #$occurrenceId" }
        // An absent or unrecognised level name falls back to STRONG rather than dropping the
        // alert.
        val level = intent.getStringExtra(EXTRA_LEVEL)
            ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() }
            ?: ReminderLevel.STRONG
        // Unlike level, a missing or unknown stage ends handling, since there is no default stage
        // to dispatch.
        val stage = intent.getStringExtra(EXTRA_STAGE)
            ?.let { runCatching { ReminderEscalationStage.valueOf(it) }.getOrNull() } ?: return
        val allowWithoutRepository = intent.getBooleanExtra(EXTRA_ALLOW_WITHOUT_REPOSITORY, false)
        val appContext = context.applicationContext
        // goAsync lets onReceive return while the coroutine runs; the finally block calls finish()
        // on every path, early returns included.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // While locked, delivery needs both the flag and a stored-metadata match on id,
                // content and level; otherwise nothing is posted.
                if (!DirectBootState.isUserUnlocked(appContext)) {
                    // 设备未解锁时无法访问仓库，只能依据已存储的待触发元数据决定是否投递
                    if (allowWithoutRepository && ReminderScheduler.matchesStoredPendingReminder(
                            context = appContext,
                            occurrenceId = occurrenceId,
                            content = content,
                            level = level,
                        )
                    ) {
                        Unit
                    } else {
                        return@launch
                    }
                } else {
                    // A missing occurrence yields a null status, which is passed to the policy
                    // unchanged.
                    val item = PrironiaDatabaseProvider.repository(appContext).findOccurrenceItem(occurrenceId)
                    val status = item?.occurrence?.status
                    // With the flag set, the repository check is skipped entirely; without it, the
                    // policy decides from the status and the stored-metadata match.
                    if (!allowWithoutRepository && !ReminderRepositoryDeliveryPolicy.shouldDeliver(
                            status,
                            ReminderScheduler.matchesStoredPendingReminder(
                                context = appContext,
                                occurrenceId = occurrenceId,
                                content = content,
                                level = level,
                            ),
                        )
                    ) {
                        return@launch
                    }
                }
                // Runs on both the locked and unlocked paths, after eligibility is settled and
                // before any alert is shown.
                if (ReminderScheduler.isAlertDeliverySuppressed(appContext, occurrenceId)) return@launch
                when (stage) {
                    ReminderEscalationStage.BANNER -> ReminderDueNotifier.postPreAlertBanner(
                        context = appContext,
                        occurrenceId = occurrenceId,
                        content = content,
                        level = level,
                    )
                    ReminderEscalationStage.SMALL_WINDOW -> ReminderAlertService.startPreAlert(
                        context = appContext,
                        occurrenceId = occurrenceId,
                        content = content,
                        level = level,
                        isDirectBootCandidate = allowWithoutRepository,
                    )
                    // Vibration, sound and speech share one service entry point, which receives
                    // the stage itself.
                    ReminderEscalationStage.VIBRATION,
                    ReminderEscalationStage.SOUND,
                    ReminderEscalationStage.SPEECH,
                    -> ReminderAlertService.startEscalationStage(
                        context = appContext,
                        occurrenceId = occurrenceId,
                        content = content,
                        level = level,
                        stage = stage,
                        isDirectBootCandidate = allowWithoutRepository,
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val ACTION_PRE_ALERT = "com.prironia.app.action.REMINDER_PRE_ALERT"
        private const val EXTRA_OCCURRENCE_ID = "com.prironia.app.extra.PRE_ALERT_OCCURRENCE_ID"
        private const val EXTRA_CONTENT = "com.prironia.app.extra.PRE_ALERT_CONTENT"
        private const val EXTRA_LEVEL = "com.prironia.app.extra.PRE_ALERT_LEVEL"
        private const val EXTRA_STAGE = "com.prironia.app.extra.PRE_ALERT_STAGE"
        private const val EXTRA_ALLOW_WITHOUT_REPOSITORY = "com.prironia.app.extra.PRE_ALERT_DIRECT_BOOT"

        /**
         * Level and stage travel as enum names so onReceive can parse them back with valueOf.
         */
        fun intent(
            context: Context,
            occurrenceId: Long,
            content: String,
            level: ReminderLevel,
            stage: ReminderEscalationStage,
            allowWithoutRepository: Boolean,
        ): Intent = Intent(context, ReminderPreAlertReceiver::class.java)
            .setAction(ACTION_PRE_ALERT)
            .putExtra(EXTRA_OCCURRENCE_ID, occurrenceId)
            .putExtra(EXTRA_CONTENT, content)
            .putExtra(EXTRA_LEVEL, level.name)
            .putExtra(EXTRA_STAGE, stage.name)
            .putExtra(EXTRA_ALLOW_WITHOUT_REPOSITORY, allowWithoutRepository)
    }
}
