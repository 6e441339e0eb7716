/*
 * Runs the start-now step for the reminder that is currently alerting, as a suspend callback. The
 * handler call is wrapped in runCatching. On success, the active-alert record for that occurrence
 * is cleared and a short confirmation toast is shown. On any failure, the record is kept and a
 * long toast asks the user to retry.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import com.prironia.app.alert.ActiveReminder
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.NotificationActionHandler

import kotlinx.coroutines.CoroutineScope

internal class StartAlertNowAction(
    private val handler: NotificationActionHandler,
    private val activeAlert: ActiveReminder,
    private val appContext: Context,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching { handler.startNow(activeAlert.occurrenceId) }
        if (result.isSuccess) {
            ActiveReminderStore.clear(appContext, activeAlert.occurrenceId)
            Toast.makeText(context, "已开始处理这件事", Toast.LENGTH_SHORT).show()
        }
        result.exceptionOrNull()?.let {
            Toast.makeText(context, "响铃已停止，任务状态更新失败，请重试", Toast.LENGTH_LONG).show()
        }
    }
}
