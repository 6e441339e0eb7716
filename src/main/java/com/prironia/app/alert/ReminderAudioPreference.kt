package com.prironia.app.alert

import android.content.Context
import com.prironia.app.scheduler.DirectBootState

/**
 * Whether alerts may play sound and speech. Kept in device-protected storage, since the alert
 * service also runs before the first unlock.
 */
object ReminderAudioPreference {
    private const val PREFS_NAME = "tigexing_reminder_audio"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        DirectBootState.preferences(context, PREFS_NAME).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        DirectBootState.preferences(context, PREFS_NAME).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
