/*
 * Combines every reminder field with the fields of one of its occurrences in a single flat value;
 * occurrence columns carry distinct names like occurrenceStatus.
 */
package com.prironia.app.data.local

data class ReminderOccurrenceRecord(
    val reminderId: Long,
    val content: String,
    val level: String,
    val repeatType: String,
    val repeatRule: String?,
    val reminderStatus: String,
    val createdAtMillis: Long,
    val familyId: Int?,
    val assignedToUserId: Int?,
    val assigneeLabel: String,
    val occurrenceId: Long,
    val triggerAtMillis: Long,
    val occurrenceStatus: String,
    val snoozedFromMillis: Long?
)
