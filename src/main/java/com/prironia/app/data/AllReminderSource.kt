/*
 * Interface for observing all reminders as a flow of item lists.
 */
package com.prironia.app.data

import kotlinx.coroutines.flow.Flow

interface AllReminderSource {
    fun observeAllReminders(): Flow<List<ReminderRepositoryItem>>
}
