/*
 * Acknowledges an active reminder's occurrence through the handler. Only if that call returns
 * normally is the stored reminder cleared and a short toast shown. Otherwise a long failure toast
 * appears.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import com.prironia.app.alert.ActiveReminder
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.AlertAction
import com.prironia.app.alert.NotificationActionHandler

internal suspend fun acknowledgeAlert(
    handler: NotificationActionHandler,
    reminder: ActiveReminder,
    appContext: Context?,
    context: Context
) {
    runCatching {
        handler.handle(AlertAction.ACKNOWLEDGE, reminder.occurrenceId)
    }.onSuccess {
        // Runs outside runCatching, so exceptions here reach the caller.
        ActiveReminderStore.clear(appContext!!, reminder.occurrenceId)
        Toast.makeText(context, "已完成", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "响铃已停止，完成状态保存失败，请重试", Toast.LENGTH_LONG).show()
    }
}
