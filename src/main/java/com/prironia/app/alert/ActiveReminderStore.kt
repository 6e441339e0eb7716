/*
 * Keeps at most one active reminder in shared preferences and mirrors it into a StateFlow, so
 * observers see changes without rereading storage. Reminders enter through activate, openForAction
 * or captureIntent, which reads an intent built by putExtras. markRinging and markStopped change
 * only the ringing flag, and clear removes everything. Each read goes through current, which
 * rebuilds the reminder from preferences and pushes it into the flow. Preferences come from
 * DirectBootState under one fixed file name, and an id of zero or less means nothing is stored.
 */
package com.prironia.app.alert

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.scheduler.DirectBootState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ActiveReminderStore {
    const val ACTION_OPEN_ACTIVE_REMINDER = "com.prironia.app.action.OPEN_ACTIVE_REMINDER"
    const val EXTRA_OCCURRENCE_ID = "com.prironia.app.extra.ACTIVE_OCCURRENCE_ID"
    const val EXTRA_CONTENT = "com.prironia.app.extra.ACTIVE_CONTENT"
    const val EXTRA_LEVEL = "com.prironia.app.extra.ACTIVE_LEVEL"

    private const val PREFS_NAME = "tigexing_active_reminder"
    private const val KEY_OCCURRENCE_ID = "occurrence_id"
    private const val KEY_CONTENT = "content"
    private const val KEY_LEVEL = "level"
    private const val KEY_RINGING = "ringing"
    private const val KEY_MODE = "mode"

    /**
     * Process-wide copy of the stored reminder. It is set right after each preference edit, so it
     * can be ahead of the asynchronous apply() on disk.
     */
    private val state = MutableStateFlow<ActiveReminder?>(null)

    fun observe(context: Context): StateFlow<ActiveReminder?> {
        // Reloads from preferences first so the flow matches storage, for example after a restart
        // when the in-memory value starts as null.
        current(context)
        return state
    }

    fun current(context: Context): ActiveReminder? {
        val preferences = prefs(context)
        // 0 is the default for a missing key and also serves as the "nothing stored" marker.
        val occurrenceId = preferences.getLong(KEY_OCCURRENCE_ID, 0L)
        return if (occurrenceId > 0L) {
            // Missing or unknown enum names fall back to STRONG and DUE instead of throwing, for
            // example a level string that matches no ReminderLevel constant.
            ActiveReminder(
                occurrenceId = occurrenceId,
                content = preferences.getString(KEY_CONTENT, null).orEmpty().ifBlank { "提醒事项" },
                level = preferences.getString(KEY_LEVEL, null)
                    ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() }
                    ?: ReminderLevel.STRONG,
                ringing = preferences.getBoolean(KEY_RINGING, false),
                mode = preferences.getString(KEY_MODE, null)
                    ?.let { runCatching { ActiveReminderMode.valueOf(it) }.getOrNull() }
                    ?: ActiveReminderMode.DUE
            )
        } else {
            null
        }.also {
            state.value = it
        }
    }

    fun activate(
        context: Context,
        occurrenceId: Long,
        content: String,
        level: ReminderLevel,
        ringing: Boolean = true
    ) {
        // Non-positive ids are ignored, in line with the marker that current checks.
        if (occurrenceId <= 0L) return
        persist(
            context,
            ActiveReminder(
                occurrenceId = occurrenceId,
                content = content.ifBlank { "提醒事项" },
                level = level,
                ringing = ringing,
                mode = ActiveReminderMode.DUE
            )
        )
    }

    fun openForAction(context: Context, occurrenceId: Long, content: String, level: ReminderLevel) {
        if (occurrenceId <= 0L) return
        persist(
            context,
            ActiveReminder(
                occurrenceId = occurrenceId,
                content = content.ifBlank { "提醒事项" },
                level = level,
                ringing = false,
                mode = ActiveReminderMode.ACTION
            )
        )
    }

    /**
     * All five keys go into one edit, so they commit together. The flow is updated without waiting
     * for apply().
     */
    private fun persist(context: Context, active: ActiveReminder) {
        prefs(context).edit()
            .putLong(KEY_OCCURRENCE_ID, active.occurrenceId)
            .putString(KEY_CONTENT, active.content)
            .putString(KEY_LEVEL, active.level.name)
            .putBoolean(KEY_RINGING, active.ringing)
            .putString(KEY_MODE, active.mode.name)
            .apply()
        state.value = active
    }

    fun markStopped(context: Context, occurrenceId: Long) {
        val active = current(context) ?: return
        // Only the stored occurrence may change the flag; calls for any other id do nothing.
        if (active.occurrenceId != occurrenceId) return
        prefs(context).edit().putBoolean(KEY_RINGING, false).apply()
        state.value = active.copy(ringing = false)
    }

    fun markRinging(context: Context, occurrenceId: Long) {
        val active = current(context) ?: return
        if (active.occurrenceId != occurrenceId) return
        prefs(context).edit().putBoolean(KEY_RINGING, true).apply()
        state.value = active.copy(ringing = true)
    }

    fun clear(context: Context, occurrenceId: Long) {
        val active = current(context)
        // Clears when nothing is stored or when the id matches. An id for a different reminder
        // leaves the stored one untouched.
        if (active != null && active.occurrenceId != occurrenceId) return
        prefs(context).edit().clear().apply()
        state.value = null
    }

    fun captureIntent(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_OPEN_ACTIVE_REMINDER) return
        val occurrenceId = intent.getLongExtra(EXTRA_OCCURRENCE_ID, 0L)
        if (occurrenceId <= 0L) return
        val content = intent.getStringExtra(EXTRA_CONTENT).orEmpty()
        val level = intent.getStringExtra(EXTRA_LEVEL)
            ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() }
            ?: ReminderLevel.STRONG
        val existing = current(context)
        // A repeated intent for the same occurrence keeps its existing ringing flag and mode
        // instead of resetting them to DUE and ringing.
        if (existing == null || existing.occurrenceId != occurrenceId) {
            activate(context, occurrenceId, content, level)
        }
    }

    fun putExtras(intent: Intent, occurrenceId: Long, content: String, level: ReminderLevel): Intent {
        return intent
            .setAction(ACTION_OPEN_ACTIVE_REMINDER)
            .putExtra(EXTRA_OCCURRENCE_ID, occurrenceId)
            .putExtra(EXTRA_CONTENT, content)
            .putExtra(EXTRA_LEVEL, level.name)
    }

    private fun prefs(context: Context): SharedPreferences = DirectBootState.preferences(context, PREFS_NAME)
}
