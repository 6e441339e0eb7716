/*
 * One reminder occurrence as shown in the list. The repeat fields default to a single
 * non-repeating occurrence with no elapsed count and no nested occurrences.
 */
package com.prironia.app.ui.all

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus

data class AllReminderUiItem(
    val reminderId: Long,
    val occurrenceId: Long,
    val content: String,
    val triggerAtMillis: Long,
    val level: ReminderLevel,
    val status: ReminderStatus,
    val isRepeat: Boolean = false,
    val elapsedCount: Int = 0,
    val totalOccurrences: Int = 1,
    val occurrences: List<RepeatOccurrenceUiItem> = emptyList(),
)
