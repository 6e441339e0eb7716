/*
 * Stores a snooze length as days, hours and minutes, with a minute total and a label;
 * fromTotalMinutes splits a total back into parts.
 */
package com.prironia.app.ui.alert

/** Snooze 时长，显示为 "X天 H小时 MM分钟"。*/
data class SnoozeDuration(
    val days: Int,
    val hours: Int,
    val minutes: Int,
) {
    /**
     * Negative parts count as zero, so (1, -3, 30) gives 1470.
     */
    val totalMinutes: Int = days.coerceAtLeast(0) * 24 * 60 +
        hours.coerceAtLeast(0) * 60 +
        minutes.coerceAtLeast(0)

    val isValid: Boolean get() = totalMinutes > 0

    val displayLabel: String get() = buildString {
        if (days > 0) append("${days}天")
        if (hours > 0) append("${hours}小时")
        if (minutes > 0) {
            // Minutes are zero-padded only after a day or hour part: 1天05分钟, but 5分钟 on its own.
            if (days > 0 || hours > 0) append("%02d分钟".format(minutes)) else append("${minutes}分钟")
        }
    }.ifBlank { "0分钟" }

    companion object {
        fun default(): SnoozeDuration = SnoozeDuration(0, 0, 5)

        fun fromTotalMinutes(totalMinutes: Int): SnoozeDuration {
            // Negative totals become zero; 1505 splits into 1 day, 1 hour and 5 minutes.
            val safe = totalMinutes.coerceAtLeast(0)
            return SnoozeDuration(
                days = safe / (24 * 60),
                hours = (safe % (24 * 60)) / 60,
                minutes = safe % 60,
            )
        }
    }
}
