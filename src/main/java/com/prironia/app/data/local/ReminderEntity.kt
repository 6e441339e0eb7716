package com.prironia.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Parent row: editable content, lifecycle status and the repeat rule template. */
@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val content: String,
    val level: String,
    val repeatType: String,
    val repeatRule: String? = null,
    val status: String,
    val createdAtMillis: Long,
    // Assigned family circle/member.
    val familyId: Int? = null,
    val assignedToUserId: Int? = null,
    val assigneeLabel: String = ""
)
