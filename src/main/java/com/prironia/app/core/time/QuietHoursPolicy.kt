/*
 * Decides whether a timestamp falls inside a quiet window. It reads the local hour and minute from
 * a Calendar that callers can inject, and compares that minute against the normalized bounds.
 */
package com.prironia.app.core.time

import java.util.Calendar

object QuietHoursPolicy {
    fun isQuiet(
        timestampMillis: Long,
        quietHours: QuietHours,
        calendarFactory: () -> Calendar = { Calendar.getInstance() },
    ): Boolean {
        if (!quietHours.enabled) {
            return false
        }

        val normalized = quietHours.normalized()
        // Equal bounds make an empty window, which is never quiet.
        if (normalized.startMinuteOfDay == normalized.endMinuteOfDay) {
            return false
        }

        val calendar = calendarFactory().apply {
            timeInMillis = timestampMillis
        }
        val minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return if (normalized.startMinuteOfDay < normalized.endMinuteOfDay) {
            // The start is inclusive and the end is exclusive.
            minuteOfDay >= normalized.startMinuteOfDay && minuteOfDay < normalized.endMinuteOfDay
        } else {
            // This is a window that crosses midnight: 1350 to 360 matches 23:00 (1380) and 05:00
            // (300), but not 12:00.
            minuteOfDay >= normalized.startMinuteOfDay || minuteOfDay < normalized.endMinuteOfDay
        }
    }
}
