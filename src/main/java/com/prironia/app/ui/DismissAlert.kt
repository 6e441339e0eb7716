/*
 * Cancels an active reminder's occurrence through the handler, then clears its stored entry and
 * shows a short toast. Any exception from the cancel call is caught and reported with a long toast
 * instead.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import com.prironia.app.alert.ActiveReminder
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.NotificationActionHandler

internal suspend fun dismissAlert(
    handler: NotificationActionHandler,
    reminder: ActiveReminder,
    appContext: Context?,
    context: Context
) {
    runCatching {
        handler.cancel(reminder.occurrenceId)
    }.onSuccess {
        ActiveReminderStore.clear(appContext!!, reminder.occurrenceId)
        Toast.makeText(context, "已放弃这件事", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "响铃已停止，任务状态更新失败，请重试", Toast.LENGTH_LONG).show()
    }
}
