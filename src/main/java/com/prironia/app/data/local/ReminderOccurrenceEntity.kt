/*
 * Defines the occurrences table, where each row is one scheduled firing of a reminder and is
 * linked to its parent through reminderId.
 */
package com.prironia.app.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE deletes a reminder's occurrences along with it, and the three indexes cover filtering by
 * parent, trigger time and status.
 */
@Entity(
    tableName = "occurrences",
    foreignKeys = [
        ForeignKey(
            entity = ReminderEntity::class,
            parentColumns = ["id"],
            childColumns = ["reminderId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("reminderId"), Index("triggerAtMillis"), Index("status")],
)
data class ReminderOccurrenceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val reminderId: Long,
    val triggerAtMillis: Long,
    val status: String,
    val snoozedFromMillis: Long? = null
)
