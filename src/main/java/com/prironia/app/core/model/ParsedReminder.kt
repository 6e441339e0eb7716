/*
 * Holds the result of parsing a reminder: success and manual-time flags, the content, and the
 * chosen schedule kind, repeat kind and level.
 */
package com.prironia.app.core.model

import com.prironia.app.core.time.RepeatRule

data class ParsedReminder(
    val success: Boolean,
    val needsManualTime: Boolean,
    val content: String,
    val scheduleType: ScheduleType,
    val repeatType: RepeatType,
    val level: ReminderLevel,
    val minutesFromNow: Int? = null,
    val dayOffset: Int? = null,
    val hour: Int? = null,
    val minute: Int? = null,
    val weekday: Int? = null,
    val month: Int? = null,
    val dayOfMonth: Int? = null,
    val repeatRule: RepeatRule? = null,
)
