/*
 * Room access to the reminders table and its occurrences table, whose rows point to a reminder
 * through reminderId. Record reads share the RECORD_SELECT join, so each row pairs one occurrence
 * with its reminder's fields. Flow queries emit again when the tables change, and suspend queries
 * return a single snapshot. Writes set status strings such as 'UPCOMING' and 'CANCELED' directly,
 * and snoozeUpcomingOccurrence combines a lookup, a compare-and-set and an insert in one
 * transaction.
 */
package com.prironia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** The columns of ReminderOccurrenceRecord: each occurrence joined with its reminder. */
private const val RECORD_SELECT = """
    SELECT o.reminderId, r.content, r.level, r.repeatType, r.repeatRule,
    r.status AS reminderStatus, r.createdAtMillis, r.familyId, r.assignedToUserId,
    r.assigneeLabel, o.id AS occurrenceId, o.triggerAtMillis, o.status AS occurrenceStatus,
    o.snoozedFromMillis
    FROM occurrences o JOIN reminders r ON r.id = o.reminderId
"""

@Dao
interface ReminderDao {
    /**
     * Sorting by id after trigger time keeps the order stable when two occurrences fire at the
     * same millisecond.
     */
    @Transaction
    @Query("$RECORD_SELECT ORDER BY o.triggerAtMillis ASC, o.id ASC")
    fun observeAllRecords(): Flow<List<ReminderOccurrenceRecord>>

    @Transaction
    @Query("""
        $RECORD_SELECT
        WHERE o.triggerAtMillis >= :startInclusiveMillis
        AND o.triggerAtMillis < :endExclusiveMillis
        ORDER BY o.triggerAtMillis ASC, o.id ASC
    """)
    /**
     * The range is half-open: with start 0 and end 86_400_000, a trigger at 0 is included and one
     * at 86_400_000 is left for the next range.
     */
    fun observeTodayRecords(
        startInclusiveMillis: Long,
        endExclusiveMillis: Long
    ): Flow<List<ReminderOccurrenceRecord>>

    /**
     * This is ordered by occurrence id, not by trigger time as in the Flow queries.
     */
    @Transaction
    @Query("$RECORD_SELECT ORDER BY o.id ASC")
    suspend fun allRecordsSnapshot(): List<ReminderOccurrenceRecord>

    /**
     * Only the occurrence's own status is filtered, so a row still appears whatever its reminder's
     * status is.
     */
    @Transaction
    @Query("$RECORD_SELECT WHERE o.status = 'UPCOMING'")
    suspend fun pendingOccurrenceRecords(): List<ReminderOccurrenceRecord>

    @Transaction
    @Query("$RECORD_SELECT WHERE o.id = :occurrenceId")
    suspend fun findOccurrenceRecord(occurrenceId: Long): ReminderOccurrenceRecord?

    @Query("SELECT * FROM occurrences WHERE reminderId = :reminderId ORDER BY triggerAtMillis ASC")
    suspend fun findOccurrencesForReminder(reminderId: Long): List<ReminderOccurrenceEntity>

    @Query("SELECT * FROM occurrences WHERE id = :occurrenceId")
    suspend fun findOccurrence(occurrenceId: Long): ReminderOccurrenceEntity?

    @Query("""
        SELECT * FROM occurrences
        WHERE reminderId = :reminderId AND status = 'UPCOMING' AND triggerAtMillis > :afterTriggerAtMillis
        ORDER BY triggerAtMillis ASC
        LIMIT 1
    """)
    /**
     * The comparison is strict, so an occurrence at exactly afterTriggerAtMillis is skipped, and
     * only the earliest later one is returned.
     */
    suspend fun findNextUpcomingOccurrence(reminderId: Long, afterTriggerAtMillis: Long): ReminderOccurrenceEntity?

    @Query("SELECT * FROM reminders WHERE id = :reminderId")
    suspend fun findReminder(reminderId: Long): ReminderEntity?

    @Insert
    suspend fun insertReminder(reminder: ReminderEntity): Long

    /**
     * Returns the id of the inserted row.
     */
    @Insert
    suspend fun insertOccurrence(occurrence: ReminderOccurrenceEntity): Long

    @Query("UPDATE reminders SET status = :status WHERE id = :reminderId")
    suspend fun updateReminderStatus(reminderId: Long, status: String)

    /** Updates editable reminder fields; status and occurrences remain untouched. */
    @Query("UPDATE reminders SET content = :content, level = :level, repeatType = :repeatType, repeatRule = :repeatRule WHERE id = :reminderId")
    suspend fun updateReminderDetails(
        reminderId: Long,
        content: String,
        level: String,
        repeatType: String,
        repeatRule: String?
    )

    /** Replaces the assignment fields only. */
    @Query("UPDATE reminders SET familyId = :familyId, assignedToUserId = :assignedToUserId, assigneeLabel = :assigneeLabel WHERE id = :reminderId")
    suspend fun updateReminderAssignment(
        reminderId: Long,
        familyId: Int?,
        assignedToUserId: Int?,
        assigneeLabel: String
    )

    /**
     * Writes the status without checking the current value, unlike transitionOccurrenceStatus.
     */
    @Query("UPDATE occurrences SET status = :status WHERE id = :occurrenceId")
    suspend fun updateOccurrenceStatus(occurrenceId: Long, status: String)

    /**
     * Compare-and-set: changes the status only if it still equals [expectedStatus].
     * Returns the number of updated rows.
     */
    @Query("UPDATE occurrences SET status = :newStatus WHERE id = :occurrenceId AND status = :expectedStatus")
    suspend fun transitionOccurrenceStatus(
        occurrenceId: Long,
        expectedStatus: String,
        newStatus: String
    ): Int

    @Query("UPDATE occurrences SET triggerAtMillis = :triggerAtMillis, status = :status WHERE id = :occurrenceId")
    suspend fun updateOccurrenceSchedule(occurrenceId: Long, triggerAtMillis: Long, status: String)

    /**
     * Only this reminder's UPCOMING rows change, so occurrences that are already done or canceled
     * keep their status.
     */
    @Query("UPDATE occurrences SET status = :status WHERE reminderId = :reminderId AND status = 'UPCOMING'")
    suspend fun updatePendingOccurrencesForReminder(reminderId: Long, status: String)

    /**
     * Cancels an upcoming occurrence and inserts its snoozed replacement. Returns the new id,
     * or null if the occurrence is missing or no longer upcoming.
     */
    @Transaction
    suspend fun snoozeUpcomingOccurrence(occurrenceId: Long, snoozedTriggerAtMillis: Long): Long? {
        // The source is read first so that its reminderId and original trigger time are still
        // available for the replacement row.
        val source = findOccurrence(occurrenceId) ?: return null
        // If the row is no longer UPCOMING, zero rows change and nothing is inserted, so a single
        // occurrence cannot be snoozed twice.
        if (transitionOccurrenceStatus(occurrenceId, "UPCOMING", "CANCELED") != 1) return null
        // The new row is UPCOMING at the snoozed time and carries the source's trigger time in its
        // last argument.
        return insertOccurrence(
            ReminderOccurrenceEntity(
                0,
                source.reminderId,
                snoozedTriggerAtMillis,
                "UPCOMING",
                source.triggerAtMillis
            )
        )
    }
}
