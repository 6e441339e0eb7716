/*
 * Reads and writes the user's default reminder level and quiet-hours window in a shared
 * preferences file. Saves use apply, so they return before the write reaches disk. Quiet hours
 * pass through normalized() on both save and read.
 */
package com.prironia.app.nativeops

import android.content.Context
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.time.QuietHours

object UserReminderPreferences {
    const val PREFS_NAME = "prironia_prefs"

    private const val KEY_QUIET_START_MINUTE = "quiet_start_minute"
    private const val KEY_QUIET_END_MINUTE = "quiet_end_minute"
    private const val KEY_QUIET_ENABLED = "quiet_enabled"
    private const val KEY_DEFAULT_REMINDER_LEVEL = "default_reminder_level"

    fun readDefaultLevel(context: Context): ReminderLevel {
        val name = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DEFAULT_REMINDER_LEVEL, null)
        // A missing or unrecognized stored name makes valueOf throw, and runCatching turns that
        // into the MEDIUM fallback.
        return runCatching { ReminderLevel.valueOf(name.orEmpty()) }
            .getOrDefault(ReminderLevel.MEDIUM)
    }

    fun saveDefaultLevel(context: Context, level: ReminderLevel) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DEFAULT_REMINDER_LEVEL, level.name)
            .apply()
    }

    fun readQuietHours(context: Context): QuietHours {
        val default = QuietHours.default()
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each field falls back to the default on its own, so a partly stored window mixes saved
        // and default values before it is normalized.
        return QuietHours(
            startMinuteOfDay = prefs.getInt(KEY_QUIET_START_MINUTE, default.startMinuteOfDay),
            endMinuteOfDay = prefs.getInt(KEY_QUIET_END_MINUTE, default.endMinuteOfDay),
            enabled = prefs.getBoolean(KEY_QUIET_ENABLED, default.enabled),
        ).normalized()
    }

    fun saveQuietHours(context: Context, quietHours: QuietHours) {
        val normalized = quietHours.normalized()
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_QUIET_START_MINUTE, normalized.startMinuteOfDay)
            .putInt(KEY_QUIET_END_MINUTE, normalized.endMinuteOfDay)
            .putBoolean(KEY_QUIET_ENABLED, normalized.enabled)
            .apply()
    }
}
