/*
 * Holds a daily quiet window as minutes since midnight plus an on/off flag. The default runs from
 * 22:30 to 06:00, which crosses midnight.
 */
package com.prironia.app.core.time

data class QuietHours(
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val enabled: Boolean = true,
) {
    fun normalized(): QuietHours {
        // mod keeps each value in 0..1439 even when it is negative, so -30 becomes 1410 and 1500
        // becomes 60.
        val normalizedStart = startMinuteOfDay.mod(MINUTES_PER_DAY)
        val normalizedEnd = endMinuteOfDay.mod(MINUTES_PER_DAY)
        return copy(
            startMinuteOfDay = normalizedStart,
            endMinuteOfDay = normalizedEnd,
        )
    }

    companion object {
        const val MINUTES_PER_DAY = 24 * 60

        fun default(): QuietHours =
            QuietHours(
                startMinuteOfDay = 22 * 60 + 30,
                endMinuteOfDay = 6 * 60,
            )
    }
}
