/*
 * Runs a manual sync of all stored reminders into the native reminder layer and reports the
 * outcome through a status state and a short toast. The progress message is set synchronously. A
 * coroutine on the given scope then reads a reminder snapshot on the IO dispatcher and passes it
 * to NativeReminderSyncCenter.sync.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.nativeops.NativeReminderSyncCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PrironiaAppReminderSyncAction(
    private val coroutineScope: CoroutineScope,
    private val reminderSyncStatus: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        setReminderSyncStatus(reminderSyncStatus, "正在同步本机提醒...")
        coroutineScope.launch {
            // runCatching covers the repository lookup, the read and the sync. Any exception ends
            // in the fixed retry message instead of escaping the coroutine.
            runCatching {
                val repository = PrironiaDatabaseProvider.repository(context)
                val reminders = withContext(Dispatchers.IO) {
                    repository.allRemindersSnapshot()
                }
                NativeReminderSyncCenter.sync(context, reminders)
            }.onSuccess { result ->
                setReminderSyncStatus(reminderSyncStatus, result.message)
                // The toast reads the status back, so it shows the text that was just stored.
                Toast.makeText(context, getReminderSyncStatus(reminderSyncStatus), Toast.LENGTH_SHORT).show()
            }.onFailure {
                setReminderSyncStatus(reminderSyncStatus, "同步失败，请稍后重试")
                Toast.makeText(context, getReminderSyncStatus(reminderSyncStatus), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
