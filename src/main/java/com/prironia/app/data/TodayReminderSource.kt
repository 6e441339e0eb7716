package com.prironia.app.data

import kotlinx.coroutines.flow.Flow

/**
 * A narrow read-only feed of today's reminders.
 */
interface TodayReminderSource {
    /** Streams reminders within the half-open time range [startInclusiveMillis, endExclusiveMillis). */
    fun observeToday(
        startInclusiveMillis: Long,
        endExclusiveMillis: Long
    ): Flow<List<ReminderRepositoryItem>>
}
