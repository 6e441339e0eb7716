/*
 * Holds the editable state of a reminder being created, keeping the source text and its parsed
 * result beside the values a user may change.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.RepeatRule

/**
 * When omitted, content, level and repeat settings copy the parsed reminder's values; trigger
 * time, family and assignee start null, and the assignee label takes a fixed default.
 */
data class CreateReminderDraft(
    val sourceText: String,
    val parsedReminder: ParsedReminder,
    val content: String = parsedReminder.content,
    val level: ReminderLevel = parsedReminder.level,
    val repeatType: RepeatType = parsedReminder.repeatType,
    val repeatRule: RepeatRule? = parsedReminder.repeatRule,
    val triggerAtMillis: Long? = null,
    val familyId: Int? = null,
    val assignedToUserId: Int? = null,
    val assigneeLabel: String = "自己"
)
