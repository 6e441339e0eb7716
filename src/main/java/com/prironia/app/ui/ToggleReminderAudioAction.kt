/*
 * Toggles reminder audio. It flips the current flag, persists it, and mirrors it into the UI
 * state. When audio is turned off, it stops any alerts. It then reports the new state in a toast.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prironia.app.alert.ReminderAlertService
import com.prironia.app.alert.ReminderAudioPreference

internal class ToggleReminderAudioAction(
    private val appContext: Context,
    private val context: Context,
    private val reminderAudioEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The new value comes from the UI state, not the stored preference, so the two must
        // already agree.
        val enabled = !reminderAudioEnabled.value
        ReminderAudioPreference.setEnabled(appContext, enabled)
        reminderAudioEnabled.value = enabled
        // Only disabling stops alerts; enabling leaves running alerts as they are.
        if (!enabled) {
            ReminderAlertService.stopAll(appContext)
        }
        Toast.makeText(
            context,
            if (enabled) "\u63d0\u9192\u58f0\u97f3\u5df2\u5f00\u542f"
            else "\u63d0\u9192\u58f0\u97f3\u5df2\u5173\u95ed\uff0c\u6a2a\u5e45\u548c\u9707\u52a8\u4ecd\u4fdd\u7559",
            Toast.LENGTH_SHORT
        ).show()
    }
}
