/*
 * Opens the active-alert view for an occurrence. It finds the occurrence's item in the current
 * reminder list and passes the reminder's content and level to ActiveReminderStore.openForAction.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.State

import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.data.ReminderRepositoryItem

internal class OpenActiveAlertAction(
    private val allReminderItems: State<List<ReminderRepositoryItem>>,
    private val appContext: Context
) : (Long) -> Unit {
    override fun invoke(occurrenceId: Long) {
        // An id that is not in the list returns without opening anything.
        val item = reminderItemsOf(allReminderItems).firstOrNull { it.occurrence.id == occurrenceId }
            ?: return
        ActiveReminderStore.openForAction(
            appContext,
            occurrenceId = occurrenceId,
            content = item.reminder.content,
            level = item.reminder.level
        )
    }
}
