/*
 * Describes a reminder as it would be saved, adding a schedule type to its content, level and
 * repeat settings.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.core.time.RepeatRule

/**
 * Only the first four fields are required; the rest start null, with the same default label as the
 * draft.
 */
data class CreateReminderPreview(
    val content: String,
    val level: ReminderLevel,
    val repeatType: RepeatType,
    val scheduleType: ScheduleType,
    val repeatRule: RepeatRule? = null,
    val triggerAtMillis: Long? = null,
    val familyId: Int? = null,
    val assignedToUserId: Int? = null,
    val assigneeLabel: String = "自己"
)
