package com.prironia.app.ui.today

/**
 * Half-open range: start is included, end is not.
 */
data class TodayWindow(
    val startInclusiveMillis: Long,
    val endExclusiveMillis: Long,
)

/** Today's local midnight up to the next one (a day of 23 or 25 hours where the clocks change). */
fun systemTodayWindow(): TodayWindow {
    val start = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0)
        set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }
    val end = (start.clone() as java.util.Calendar).apply { add(java.util.Calendar.DAY_OF_MONTH, 1) }
    return TodayWindow(startInclusiveMillis = start.timeInMillis, endExclusiveMillis = end.timeInMillis)
}
