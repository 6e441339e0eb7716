/*
 * One row of the today list: a single reminder occurrence, carrying both its reminder id and its
 * occurrence id.
 */
package com.prironia.app.ui.today

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus

data class TodayReminderUiItem(
    val reminderId: Long,
    val occurrenceId: Long,
    val content: String,
    val triggerAtMillis: Long,
    val level: ReminderLevel,
    val status: ReminderStatus
)
