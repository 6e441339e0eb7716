/*
 * Holds an unconfirmed reminder with its source text; triggerAtMillis and repeatRule may be null,
 * parseConfidence defaults to 0 and missingFields starts empty.
 */
package com.prironia.app.core.create

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.core.time.RepeatRule

data class ReminderDraft(
    val sourceText: String,
    val content: String,
    val triggerAtMillis: Long?,
    val scheduleType: ScheduleType,
    val repeatType: RepeatType,
    val repeatRule: RepeatRule?,
    val level: ReminderLevel,
    val assigneeId: String? = null,
    val parseConfidence: Float = 0f,
    val missingFields: Set<ReminderField> = emptySet()
)
