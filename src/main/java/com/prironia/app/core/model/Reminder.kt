/*
 * A stored reminder with content, level, repeat settings, status and family assignment; by default
 * it does not repeat, starts upcoming and has id zero.
 */
package com.prironia.app.core.model

import com.prironia.app.core.time.RepeatRule

data class Reminder(
    val id: Long = 0,
    val content: String,
    val level: ReminderLevel,
    val repeatType: RepeatType = RepeatType.NONE,
    val status: ReminderStatus = ReminderStatus.UPCOMING,
    val createdAtMillis: Long,
    val repeatRule: RepeatRule? = null,
    val familyId: Int? = null,
    val assignedToUserId: Int? = null,
    val assigneeLabel: String = "",
)
