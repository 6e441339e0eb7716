/*
 * Broadcast entry point that schedules a one-off test reminder and records it in the reliability
 * self-test store. Delay, id, text and level come from intent extras, and a default is used for
 * each one that is missing or unusable.
 */
package com.prironia.app.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStore

class NativeReminderSelfTestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SCHEDULE_NATIVE_TEST_REMINDER) return

        // Delay is clamped to at least one second, so an extra of 0 or -3 becomes 1.
        val delaySeconds = intent.compatLongExtra(EXTRA_DELAY_SECONDS, DEFAULT_DELAY_SECONDS)
            .coerceAtLeast(1L)
        // Without a test_id extra, every test reuses the same occurrence id.
        val occurrenceId = intent.compatLongExtra(EXTRA_TEST_ID, DEFAULT_TEST_OCCURRENCE_ID)
        // Blank or missing content falls back to built-in text.
        val content = intent.getStringExtra(EXTRA_CONTENT)
            ?.takeIf { it.isNotBlank() }
            ?: "Harmony后台提醒自检"
        // A level name that matches no ReminderLevel constant (valueOf throws) yields STRONG.
        val level = intent.getStringExtra(EXTRA_LEVEL)
            ?.let { value -> runCatching { ReminderLevel.valueOf(value) }.getOrNull() }
            ?: ReminderLevel.STRONG
        val scheduledAtMillis = System.currentTimeMillis()
        // With the default 5 s delay, the trigger time is scheduledAtMillis + 5000.
        val triggerAtMillis = scheduledAtMillis + delaySeconds * 1_000L

        // allowWithoutRepository is set to true for this test occurrence.
        ReminderScheduler(context.applicationContext)
            .schedule(
                occurrenceId = occurrenceId,
                triggerAtMillis = triggerAtMillis,
                content = content,
                level = level,
                allowWithoutRepository = true
            )
        // The store gets the same scheduled and trigger times used above, so the later firing can
        // be compared against them.
        ReminderReliabilitySelfTestStore.markScheduled(
            context = context,
            occurrenceId = occurrenceId,
            scheduledAtMillis = scheduledAtMillis,
            triggerAtMillis = triggerAtMillis
        )
        Log.i(
            TAG,
            "Native self-test reminder scheduled id=$occurrenceId delaySeconds=$delaySeconds triggerAt=$triggerAtMillis"
        )
    }

    companion object {
        const val ACTION_SCHEDULE_NATIVE_TEST_REMINDER =
            "com.prironia.app.ACTION_SCHEDULE_NATIVE_TEST_REMINDER"
        const val EXTRA_DELAY_SECONDS = "delay_seconds"
        const val EXTRA_TEST_ID = "test_id"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_LEVEL = "level"
        private const val DEFAULT_DELAY_SECONDS = 5L
        private const val DEFAULT_TEST_OCCURRENCE_ID = 990_001L
        private const val TAG = "NativeReminderSelfTest"
    }
}

/**
 * Reads a long from a numeric extra of any width or from a numeric string, for example "30" gives
 * 30. Text such as "abc", a missing extra or any other type gives defaultValue.
 */
private fun Intent.compatLongExtra(name: String, defaultValue: Long): Long {
    return when (val value = extras?.get(name)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
