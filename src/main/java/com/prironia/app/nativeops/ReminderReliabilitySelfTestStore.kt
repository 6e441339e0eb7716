/*
 * Persists a single reminder self-test in its own preferences file and turns it back into a status
 * snapshot. markScheduled records which occurrence is under test and when it should fire,
 * markDelivered stamps its arrival, and snapshot reads the three timestamps and hands them to
 * ReminderReliabilitySelfTestStatus.evaluate. Only one test is held at a time, so scheduling again
 * overwrites the previous one.
 */
package com.prironia.app.nativeops

import android.annotation.SuppressLint
import android.content.Context

object ReminderReliabilitySelfTestStore {
    private const val PREFS_NAME = "tigexing_reliability_self_test"
    private const val KEY_OCCURRENCE_ID = "occurrence_id"
    private const val KEY_SCHEDULED_AT = "scheduled_at"
    private const val KEY_TRIGGER_AT = "trigger_at"
    private const val KEY_DELIVERED_AT = "delivered_at"

    @SuppressLint("ApplySharedPref")
    fun markScheduled(context: Context, occurrenceId: Long, scheduledAtMillis: Long, triggerAtMillis: Long) {
        // Removing the old delivery time keeps an earlier test's arrival from marking this new run
        // as passed. commit writes synchronously before returning, unlike apply.
        preferences(context).edit()
            .putLong(KEY_OCCURRENCE_ID, occurrenceId)
            .putLong(KEY_SCHEDULED_AT, scheduledAtMillis)
            .putLong(KEY_TRIGGER_AT, triggerAtMillis)
            .remove(KEY_DELIVERED_AT)
            .commit()
    }

    @SuppressLint("ApplySharedPref")
    fun markDelivered(context: Context, occurrenceId: Long, deliveredAtMillis: Long) {
        val preferences = preferences(context)
        // Deliveries for any occurrence other than the one last scheduled are ignored.
        if (preferences.getLong(KEY_OCCURRENCE_ID, 0L) != occurrenceId) return
        preferences.edit()
            .putLong(KEY_DELIVERED_AT, deliveredAtMillis)
            .commit()
    }

    fun snapshot(
        context: Context,
        nowMillis: Long = System.currentTimeMillis(),
    ): ReminderReliabilitySelfTestSnapshot {
        val preferences = preferences(context)
        // Missing keys read as 0, which evaluate treats as not run or not delivered.
        val scheduledAtMillis = preferences.getLong(KEY_SCHEDULED_AT, 0L)
        val triggerAtMillis = preferences.getLong(KEY_TRIGGER_AT, 0L)
        val deliveredAtMillis = preferences.getLong(KEY_DELIVERED_AT, 0L)
        return ReminderReliabilitySelfTestSnapshot(
            status = ReminderReliabilitySelfTestStatus.evaluate(
                scheduledAtMillis = scheduledAtMillis,
                triggerAtMillis = triggerAtMillis,
                deliveredAtMillis = deliveredAtMillis,
                nowMillis = nowMillis,
            ),
            scheduledAtMillis = scheduledAtMillis,
            triggerAtMillis = triggerAtMillis,
            deliveredAtMillis = deliveredAtMillis,
        )
    }

    @SuppressLint("ApplySharedPref")
    fun clear(context: Context) {
        preferences(context).edit().clear().commit()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
