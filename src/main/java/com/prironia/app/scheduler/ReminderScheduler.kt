/*
 * Schedules, re-arms and cancels alarms for each reminder occurrence. It keeps each occurrence's
 * trigger time, content, level and repository flag in one SharedPreferences file, so alarms can be
 * rebuilt later from storage alone. A schedule call stores that row and registers the main alarm,
 * trying an alarm clock first and falling back to an exact or inexact alarm. It then registers
 * pre-alert alarms at the escalation policy's offsets and arms the guard window; cancel undoes all
 * of this. The same file holds suppressed, claimed and fired flags per occurrence, which the
 * companion functions check before an alert is delivered.
 */
package com.prironia.app.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.ReminderAlertService
import com.prironia.app.alert.ReminderDueNotifier
import com.prironia.app.alert.ReminderEscalationPolicy
import com.prironia.app.alert.ReminderEscalationStage
import com.prironia.app.core.model.ReminderLevel

class ReminderScheduler @JvmOverloads constructor(
    private val context: Context,
    private val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
) {
    /**
     * Safe to call again for an occurrence that is already scheduled: every PendingIntent is
     * rebuilt with FLAG_UPDATE_CURRENT under the same request codes, so the old alarms are
     * replaced rather than duplicated.
     */
    fun schedule(
        occurrenceId: Long,
        triggerAtMillis: Long,
        content: String = "Reminder #$occurrenceId",
        level: ReminderLevel = ReminderLevel.STRONG,
        allowWithoutRepository: Boolean = false
    ) {
        // Lifts any suppression left by an earlier cancel; otherwise claimAlertDelivery and the
        // guard checks would keep refusing this occurrence even after it is rescheduled.
        clearAlertDeliverySuppression(context, occurrenceId)
        // The stored row is what pendingScheduledMetadata, the guard checks and direct-boot
        // re-arming read later, so it has to exist before the guard window is armed.
        storeScheduledMetadata(
            occurrenceId = occurrenceId,
            triggerAtMillis = triggerAtMillis,
            content = content,
            level = level,
            allowWithoutRepository = allowWithoutRepository
        )
        // Removes any earlier fired mark and delivery claim, so the new trigger is treated as not
        // yet delivered.
        clearGuardFired(context, occurrenceId)
        val pendingIntent = pendingIntentForOccurrence(
            occurrenceId = occurrenceId,
            content = content,
            level = level,
            allowWithoutRepository = allowWithoutRepository
        )
        // The alarm-clock path is tried first; the exact or inexact path runs only when
        // setAlarmClock throws.
        if (!scheduleAlarmClock(occurrenceId, triggerAtMillis, pendingIntent)) {
            scheduleExactOrBestEffort(triggerAtMillis, pendingIntent)
        }
        schedulePreAlerts(
            occurrenceId = occurrenceId,
            triggerAtMillis = triggerAtMillis,
            content = content,
            level = level,
            allowWithoutRepository = allowWithoutRepository
        )
        // Armed last, after the main alarm and pre-alerts are registered.
        ReminderGuardService.armWindow(context, occurrenceId, triggerAtMillis)
    }

    /**
     * Picks the strongest alarm the platform and permission allow. With exact alarms permitted on
     * API 23 or newer, setExactAndAllowWhileIdle is used. Without permission on API 23 or newer,
     * setAndAllowWhileIdle is used, which the system may deliver late.
     */
    private fun scheduleExactOrBestEffort(triggerAtMillis: Long, pendingIntent: PendingIntent) {
        val exactAllowed = canScheduleExactAlarms()
        when {
            // ReminderSchedulePolicy decides whether the permission result leads to an exact
            // alarm; the SDK check only chooses which idle-aware variant exists.
            ReminderSchedulePolicy.shouldUseExactAlarm(exactAllowed) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            }
            ReminderSchedulePolicy.shouldUseExactAlarm(exactAllowed) -> {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            }
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            }
            else -> {
                @Suppress("DEPRECATION")
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            }
        }
    }

    /**
     * Re-registers alarms from a stored row without rewriting it and without touching the
     * suppressed or fired flags. Callers therefore filter those flags first, as
     * rescheduleStoredForDirectBoot does.
     */
    private fun rescheduleStoredMetadata(metadata: ScheduledReminderMetadata, triggerAtMillis: Long) {
        val pendingIntent = pendingIntentForOccurrence(
            occurrenceId = metadata.occurrenceId,
            content = metadata.content,
            level = metadata.level,
            allowWithoutRepository = metadata.allowWithoutRepository
        )
        if (!scheduleAlarmClock(metadata.occurrenceId, triggerAtMillis, pendingIntent)) {
            scheduleExactOrBestEffort(triggerAtMillis, pendingIntent)
        }
        schedulePreAlerts(
            occurrenceId = metadata.occurrenceId,
            triggerAtMillis = triggerAtMillis,
            content = metadata.content,
            level = metadata.level,
            allowWithoutRepository = metadata.allowWithoutRepository
        )
        ReminderGuardService.armWindow(context, metadata.occurrenceId, triggerAtMillis)
    }

    /**
     * Returns true when AlarmManager.setAlarmClock accepts the alarm and false when it throws, so
     * callers can fall back to scheduleExactOrBestEffort.
     */
    private fun scheduleAlarmClock(
        occurrenceId: Long,
        triggerAtMillis: Long,
        pendingIntent: PendingIntent
    ): Boolean {
        return try {
            val activityIntent = Intent(context, PrironiaNativeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // This activity intent is the alarm clock's show action, opened when the user taps the
            // system's next-alarm indicator. Its request code is derived from the occurrence id
            // xor the salt constant.
            val showIntent = PendingIntent.getActivity(
                context,
                ReminderSchedulePolicy.requestCodeForOccurrence(
                    occurrenceId xor ALARM_CLOCK_SHOW_REQUEST_SALT
                ),
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent),
                pendingIntent
            )
            true
        } catch (throwable: Throwable) {
            // Every Throwable is caught, including a SecurityException from a missing exact-alarm
            // permission, and only logged.
            Log.w(TAG, "AlarmClock scheduling failed, falling back to exact alarm", throwable)
            false
        }
    }

    /**
     * Suppression is written first, so a receiver that runs while the cancel is still in progress
     * is already refused by claimAlertDelivery and the guard checks.
     */
    fun cancel(occurrenceId: Long) {
        suppressAlertDelivery(context, occurrenceId)
        ReminderAlertService.stop(context, occurrenceId)
        ReminderGuardService.cancelWindow(context, occurrenceId)
        discardScheduledOccurrence(occurrenceId)
        // Runs after the metadata row is removed, so the guard service reconciles against the
        // reduced set of pending occurrences.
        ReminderGuardService.reconcile(context)
    }

    /**
     * Removes the alarms, notifications, active-store entry, metadata row and fired flag for one
     * occurrence. The suppressed flag is left in place until the next schedule call clears it.
     */
    private fun discardScheduledOccurrence(occurrenceId: Long) {
        // PendingIntent matching ignores extras, so an intent built with the default content and
        // level still matches and cancels the alarm scheduled with the real values.
        alarmManager.cancel(pendingIntentForOccurrence(occurrenceId))
        // Every pre-alert stage is cancelled, including stages that schedulePreAlerts skipped.
        ReminderEscalationPolicy.scheduledSteps().forEach { step ->
            alarmManager.cancel(pendingIntentForPreAlert(occurrenceId, step.stage))
        }
        ReminderDueNotifier.dismissStandalone(context, occurrenceId)
        ReminderDueNotifier.dismissPreAlert(context, occurrenceId)
        ActiveReminderStore.clear(context, occurrenceId)
        clearScheduledMetadata(occurrenceId)
        clearGuardFired(context, occurrenceId)
    }

    private fun storeScheduledMetadata(
        occurrenceId: Long,
        triggerAtMillis: Long,
        content: String,
        level: ReminderLevel,
        allowWithoutRepository: Boolean
    ) {
        // Uses apply, so the row is written asynchronously. The flag helpers below use commit,
        // which writes synchronously.
        reminderPrefs(context).edit()
            .putLong(metadataKey(occurrenceId, "trigger_at"), triggerAtMillis)
            .putString(metadataKey(occurrenceId, "content"), content)
            .putString(metadataKey(occurrenceId, "level"), level.name)
            .putBoolean(metadataKey(occurrenceId, "allow_without_repository"), allowWithoutRepository)
            .apply()
    }

    /**
     * Returns null when no trigger time is stored or the stored time is zero or negative. A
     * missing content falls back to "Reminder #id", and a missing or unknown level name falls back
     * to STRONG.
     */
    private fun scheduledMetadata(occurrenceId: Long): ScheduledReminderMetadata? {
        val preferences = reminderPrefs(context)
        val triggerAtMillis = preferences.getLong(metadataKey(occurrenceId, "trigger_at"), 0L)
        if (triggerAtMillis <= 0L) return null
        return ScheduledReminderMetadata(
            occurrenceId = occurrenceId,
            triggerAtMillis = triggerAtMillis,
            content = preferences.getString(metadataKey(occurrenceId, "content"), null)
                ?: "Reminder #$occurrenceId",
            level = preferences.getString(metadataKey(occurrenceId, "level"), null)
                ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() }
                ?: ReminderLevel.STRONG,
            allowWithoutRepository = preferences.getBoolean(
                metadataKey(occurrenceId, "allow_without_repository"),
                false
            )
        )
    }

    private fun clearScheduledMetadata(occurrenceId: Long) {
        reminderPrefs(context).edit()
            .remove(metadataKey(occurrenceId, "trigger_at"))
            .remove(metadataKey(occurrenceId, "content"))
            .remove(metadataKey(occurrenceId, "level"))
            .remove(metadataKey(occurrenceId, "allow_without_repository"))
            .apply()
    }

    /**
     * Below API 31 there is no exact-alarm permission to check, so the result is true there.
     */
    private fun canScheduleExactAlarms(): Boolean {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
            alarmManager.canScheduleExactAlarms()
    }

    /**
     * The defaults are enough for cancelling, because extras do not take part in PendingIntent
     * matching.
     */
    private fun pendingIntentForOccurrence(
        occurrenceId: Long,
        content: String = "Reminder #$occurrenceId",
        level: ReminderLevel = ReminderLevel.STRONG,
        allowWithoutRepository: Boolean = false
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            ReminderSchedulePolicy.requestCodeForOccurrence(occurrenceId),
            ReminderReceiver.intent(
                context = context,
                occurrenceId = occurrenceId,
                content = content,
                level = level,
                allowWithoutRepository = allowWithoutRepository
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun schedulePreAlerts(
        occurrenceId: Long,
        triggerAtMillis: Long,
        content: String,
        level: ReminderLevel,
        allowWithoutRepository: Boolean
    ) {
        // The current time is read once, so every step is compared against the same instant.
        val nowMillis = System.currentTimeMillis()
        ReminderEscalationPolicy.scheduledSteps().forEach { step ->
            val alertAtMillis = triggerAtMillis + step.offsetFromDueMillis
            // Steps whose time has already passed are skipped. For example, with an offset of
            // -600_000 ms and a trigger ten minutes from now minus one second, the alert time is
            // already past and is dropped, along with any alarm an earlier schedule set for it.
            if (alertAtMillis > nowMillis) {
                scheduleExactOrBestEffort(
                    triggerAtMillis = alertAtMillis,
                    pendingIntent = pendingIntentForPreAlert(
                        occurrenceId = occurrenceId,
                        stage = step.stage,
                        content = content,
                        level = level,
                        allowWithoutRepository = allowWithoutRepository
                    )
                )
            } else {
                // A past step is cancelled rather than left alone; this covers a schedule call
                // that moves the trigger earlier.
                alarmManager.cancel(pendingIntentForPreAlert(occurrenceId, step.stage))
            }
        }
    }

    /**
     * The request code is the occurrence code plus 70_000 plus the stage ordinal. The data URI
     * also differs by occurrence and stage name, so intents for different stages stay distinct
     * even if their request codes coincide.
     */
    private fun pendingIntentForPreAlert(
        occurrenceId: Long,
        stage: ReminderEscalationStage,
        content: String = "Reminder #$occurrenceId",
        level: ReminderLevel = ReminderLevel.STRONG,
        allowWithoutRepository: Boolean = false
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            ReminderSchedulePolicy.requestCodeForOccurrence(occurrenceId) + PRE_ALERT_REQUEST_OFFSET + stage.ordinal,
            ReminderPreAlertReceiver.intent(
                context = context,
                occurrenceId = occurrenceId,
                content = content,
                level = level,
                stage = stage,
                allowWithoutRepository = allowWithoutRepository
            ).setData(Uri.fromParts("prironia-pre-alert", "$occurrenceId/${stage.name}", null)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        private const val TAG = "ReminderScheduler"

        /**
         * Added to the occurrence's request code so pre-alert broadcasts use request codes apart
         * from the main alarm's.
         */
        private const val PRE_ALERT_REQUEST_OFFSET = 70_000

        private const val ALARM_CLOCK_SHOW_REQUEST_SALT = 0x5EED5EEDL

        /**
         * True when any stored row has a trigger time later than now, even if that occurrence is
         * suppressed or already fired.
         */
        fun hasUpcomingReminder(context: Context): Boolean {
            val now = System.currentTimeMillis()
            return pendingScheduledMetadata(context).any { it.triggerAtMillis > now }
        }

        /**
         * Rebuilds every stored row by scanning all keys for the metadata prefix plus
         * "_trigger_at". For example, "reminder_42_trigger_at" gives occurrence 42. A key whose
         * middle part is not a number, or whose trigger is zero or negative, is skipped. The
         * result is sorted by trigger time, earliest first.
         */
        internal fun pendingScheduledMetadata(context: Context): List<ScheduledReminderMetadata> {
            val preferences = reminderPrefs(context)
            return preferences.all.keys
                .asSequence()
                .filter { key ->
                    key.startsWith(METADATA_PREFIX) && key.endsWith("_trigger_at")
                }
                .mapNotNull { key ->
                    val occurrenceId = key
                        .removePrefix(METADATA_PREFIX)
                        .removeSuffix("_trigger_at")
                        .toLongOrNull() ?: return@mapNotNull null
                    val triggerAtMillis = preferences.getLong(key, 0L)
                    if (triggerAtMillis <= 0L) return@mapNotNull null
                    ScheduledReminderMetadata(
                        occurrenceId = occurrenceId,
                        triggerAtMillis = triggerAtMillis,
                        content = preferences.getString(metadataKey(occurrenceId, "content"), null)
                            ?: "Reminder #$occurrenceId",
                        level = preferences.getString(metadataKey(occurrenceId, "level"), null)
                            ?.let { raw ->
                                runCatching { ReminderLevel.valueOf(raw) }.getOrNull()
                            } ?: ReminderLevel.STRONG,
                        allowWithoutRepository = preferences.getBoolean(
                            metadataKey(occurrenceId, "allow_without_repository"),
                            false
                        )
                    )
                }
                .sortedBy { it.triggerAtMillis }
                .toList()
        }

        /** True when [content] + [level] match a pending scheduler occurrence. */
        internal fun matchesStoredPendingReminder(
            context: Context,
            occurrenceId: Long,
            content: String,
            level: ReminderLevel
        ): Boolean {
            // Ids of zero or less, suppressed occurrences and fired occurrences never match, even
            // if their row still exists.
            if (occurrenceId <= 0L || isAlertDeliverySuppressed(context, occurrenceId)) {
                return false
            }
            if (wasGuardFired(context, occurrenceId)) {
                return false
            }
            val stored = pendingScheduledMetadata(context).firstOrNull {
                it.occurrenceId == occurrenceId
            } ?: return false
            // The content must match exactly, and the level must match the stored level, or STRONG
            // when the stored level is missing or unknown.
            return stored.content == content && stored.level == level
        }

        /** True when [occurrenceId] has a pending scheduler row that is neither suppressed nor already fired. */
        internal fun shouldGuardOccurrence(context: Context, occurrenceId: Long): Boolean {
            if (occurrenceId <= 0L || isAlertDeliverySuppressed(context, occurrenceId) ||
                wasGuardFired(context, occurrenceId)
            ) {
                return false
            }
            // Only the presence of a row is checked here, not whether its trigger time has passed.
            return pendingScheduledMetadata(context).any { it.occurrenceId == occurrenceId }
        }

        /** Re-registers alarms for stored reminders that are neither suppressed nor already fired. */
        fun rescheduleStoredForDirectBoot(context: Context) {
            // The application context is used because this scheduler and the contexts it creates
            // outlive the caller.
            val appContext = context.applicationContext
            val scheduler = ReminderScheduler(appContext)
            val nowMillis = System.currentTimeMillis()
            pendingScheduledMetadata(appContext).asSequence()
                .filterNot { metadata ->
                    isAlertDeliverySuppressed(appContext, metadata.occurrenceId) ||
                        wasGuardFired(appContext, metadata.occurrenceId)
                }
                .forEach { metadata ->
                    val triggerAtMillis = maxOf(
                        metadata.triggerAtMillis,
                        nowMillis + DIRECT_BOOT_REARM_DELAY_MS
                    )
                    // The max keeps every alarm in the future. For example, a row due five minutes
                    // ago with now at 10_000 is re-armed at 11_000, one second ahead. A row due an
                    // hour later keeps its own time. The stored trigger time itself is not
                    // changed.
                    scheduler.rescheduleStoredMetadata(metadata, triggerAtMillis)
                }
        }

        /** Cancels stored reminders that [ReminderMetadataPrunePolicy] marks for cancellation. */
        internal fun pruneToPendingOccurrences(
            context: Context,
            pendingOccurrenceIds: Set<Long>
        ) {
            // The time is read once, so every row is judged by ReminderMetadataPrunePolicy against
            // the same instant.
            val appContext = context.applicationContext
            val scheduler = ReminderScheduler(appContext)
            val nowMillis = System.currentTimeMillis()
            pendingScheduledMetadata(appContext).asSequence()
                .filter { metadata ->
                    ReminderMetadataPrunePolicy.shouldCancel(
                        metadata = metadata,
                        pendingOccurrenceIds = pendingOccurrenceIds,
                        nowMillis = nowMillis
                    )
                }
                .forEach { metadata ->
                    scheduler.cancel(metadata.occurrenceId)
                }
        }

        @Synchronized
        internal fun claimAlertDelivery(context: Context, occurrenceId: Long): Boolean {
            if (isAlertDeliverySuppressed(context, occurrenceId)) {
                return false
            }
            val preferences = reminderPrefs(context)
            // Any fired mark, whatever its timestamp, blocks the claim.
            if (preferences.contains(firedKey(occurrenceId))) {
                return false
            }
            val now = System.currentTimeMillis()
            val claimedAt = preferences.getLong(claimedKey(occurrenceId), 0L)
            // A fresh claim blocks others, but a stale one can be taken over. With a claim at
            // 1_000_000, a call at 1_060_000 returns false (60 s old), while one at 1_121_000
            // succeeds (121 s, past the 120 s timeout).
            if (claimedAt > 0L && now - claimedAt < DELIVERY_CLAIM_TIMEOUT_MS) {
                return false
            }
            // The claim counts only if commit reports that it reached storage; a failed write
            // returns false.
            return preferences.edit()
                .putLong(claimedKey(occurrenceId), now)
                .commit()
        }

        internal fun releaseAlertDeliveryClaim(context: Context, occurrenceId: Long) {
            reminderPrefs(context).edit()
                .remove(claimedKey(occurrenceId))
                .commit()
        }

        /**
         * The claim is dropped together with setting the flag, so no earlier claim survives a
         * cancel.
         */
        internal fun suppressAlertDelivery(context: Context, occurrenceId: Long) {
            reminderPrefs(context).edit()
                .putBoolean(suppressedKey(occurrenceId), true)
                .remove(claimedKey(occurrenceId))
                .commit()
        }

        internal fun clearAlertDeliverySuppression(context: Context, occurrenceId: Long) {
            reminderPrefs(context).edit()
                .remove(suppressedKey(occurrenceId))
                .commit()
        }

        internal fun isAlertDeliverySuppressed(context: Context, occurrenceId: Long): Boolean {
            return reminderPrefs(context).getBoolean(suppressedKey(occurrenceId), false)
        }

        /**
         * Stores when the guard fired and drops the claim. Only the key's presence is tested
         * later, so the timestamp value never affects a decision.
         */
        internal fun markGuardFired(context: Context, occurrenceId: Long) {
            reminderPrefs(context).edit()
                .putLong(firedKey(occurrenceId), System.currentTimeMillis())
                .remove(claimedKey(occurrenceId))
                .commit()
        }

        internal fun wasGuardFired(context: Context, occurrenceId: Long): Boolean {
            return reminderPrefs(context).contains(firedKey(occurrenceId))
        }

        /**
         * Called from schedule and from discarding an occurrence, so a reused id starts with no
         * fired mark and no claim.
         */
        internal fun clearGuardFired(context: Context, occurrenceId: Long) {
            reminderPrefs(context).edit()
                .remove(firedKey(occurrenceId))
                .remove(claimedKey(occurrenceId))
                .commit()
        }

        /**
         * Flag keys use prefixes other than the metadata prefix, so the key scan in
         * pendingScheduledMetadata never treats them as reminder rows.
         */
        private fun firedKey(occurrenceId: Long): String = "guard_fired_$occurrenceId"

        private fun claimedKey(occurrenceId: Long): String = "alert_claimed_$occurrenceId"

        private fun suppressedKey(occurrenceId: Long): String = "alert_suppressed_$occurrenceId"

        /**
         * Every read and write in this class goes through this one preferences file from
         * DirectBootState.
         */
        private fun reminderPrefs(context: Context): SharedPreferences =
            DirectBootState.preferences(context, PREFS_NAME)

        private fun metadataKey(occurrenceId: Long, field: String): String =
            "reminder_${occurrenceId}_$field"

        /**
         * Must stay in step with metadataKey's format, because pendingScheduledMetadata parses ids
         * by removing this prefix.
         */
        private const val METADATA_PREFIX = "reminder_"

        private const val PREFS_NAME = "tigexing_native_reminder_guard"

        /**
         * Extra time added to now when re-arming, so even an overdue reminder gets an alarm
         * slightly in the future.
         */
        private const val DIRECT_BOOT_REARM_DELAY_MS = 1_000L

        /**
         * How long a delivery claim blocks other claimants before it is treated as stale: 120_000
         * ms, two minutes.
         */
        private const val DELIVERY_CLAIM_TIMEOUT_MS = 120_000L
    }
}
