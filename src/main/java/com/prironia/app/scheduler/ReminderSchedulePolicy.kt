/*
 * Holds scheduling rules as functions of their arguments alone, with no stored state; callers pass
 * in the current time and the exact-alarm permission.
 */
package com.prironia.app.scheduler

import com.prironia.app.core.model.ReminderOccurrence
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import java.util.Calendar
import java.util.TimeZone
import kotlin.jvm.JvmStatic

/**
 * Pure reminder scheduling decisions: due selection, recurrence and alarm
 * request codes.
 */
object ReminderSchedulePolicy {
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    /**
     * Keeps UPCOMING occurrences whose trigger time is at or before now, oldest first, with the id
     * deciding between equal trigger times.
     */
    fun dueOccurrences(
        occurrences: List<ReminderOccurrence>,
        nowMillis: Long,
    ): List<ReminderOccurrence> = occurrences
        .filter { it.status == ReminderStatus.UPCOMING && it.triggerAtMillis <= nowMillis }
        .sortedWith(compareBy(ReminderOccurrence::triggerAtMillis, ReminderOccurrence::id))

    @JvmStatic
    fun nextTriggerAtMillis(
        triggerAtMillis: Long,
        repeatType: RepeatType,
    ): Long? = when (repeatType) {
        // A null result means the occurrence does not repeat.
        RepeatType.NONE -> null
        // DAILY and WEEKLY add fixed millisecond spans rather than calendar days.
        RepeatType.DAILY -> triggerAtMillis + DAY_MILLIS
        RepeatType.WEEKLY -> triggerAtMillis + 7L * DAY_MILLIS
        // YEARLY adds one calendar year in UTC; Calendar clamps the day, so 29 February becomes 28
        // February in the following year.
        RepeatType.YEARLY -> Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            .apply {
                timeInMillis = triggerAtMillis
                add(Calendar.YEAR, 1)
            }
            .timeInMillis
    }

    /** Folds the id into a positive, non-zero request code. */
    @JvmStatic
    fun requestCodeForOccurrence(occurrenceId: Long): Int =
        (occurrenceId xor (occurrenceId ushr 32))
            .toInt()
            .and(Int.MAX_VALUE)
            .takeIf { it != 0 } ?: 1

    /**
     * Exact alarms are used exactly when the caller reports that it can schedule them.
     */
    @JvmStatic
    fun shouldUseExactAlarm(
        canScheduleExactAlarms: Boolean,
    ): Boolean = canScheduleExactAlarms
}
