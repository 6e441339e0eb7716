/*
 * An existing reminder loaded into the create screen for editing.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.RepeatRule

/**
 * The defaults describe an unassigned reminder: null family and user, the same 自己 label as
 * ReminderAssigneeOption.SELF, and no listed occurrences.
 */
data class ReminderEditTarget(
    val reminderId: Long,
    val occurrenceId: Long,
    val sourceText: String,
    val content: String,
    val level: ReminderLevel,
    val repeatType: RepeatType,
    val repeatRule: RepeatRule?,
    val triggerAtMillis: Long,
    val familyId: Int? = null,
    val assignedToUserId: Int? = null,
    val assigneeLabel: String = "自己",
    val occurrences: List<ReminderEditOccurrence> = emptyList(),
)
