/*
 * Snoozes an active reminder's occurrence for the given minutes through the handler. On success it
 * clears the stored entry and toasts the duration label. On an exception it shows a long failure
 * toast.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import com.prironia.app.alert.ActiveReminder
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.NotificationActionHandler
import com.prironia.app.ui.alert.SnoozeDuration

internal suspend fun snoozeAlert(
    handler: NotificationActionHandler,
    reminder: ActiveReminder,
    minutes: Int,
    appContext: Context?,
    context: Context
) {
    runCatching {
        // Converts minutes to milliseconds, so 10 becomes 600000.
        handler.snooze(reminder.occurrenceId, minutes * 60_000L)
    }.onSuccess {
        ActiveReminderStore.clear(appContext!!, reminder.occurrenceId)
        Toast.makeText(context, "已推迟${SnoozeDuration.fromTotalMinutes(minutes).displayLabel}", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "响铃已停止，推迟失败，请重试", Toast.LENGTH_LONG).show()
    }
}
