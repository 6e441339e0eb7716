/*
 * Describes a recurrence as a frequency and interval, optional weekday, month-day and month sets,
 * and an occurrence count that defaults to 5. none() returns all the defaults.
 */
package com.prironia.app.core.time

data class RepeatRule(
    val frequency: RepeatFrequency = RepeatFrequency.NONE,
    val interval: Int = 1,
    val weekdays: Set<Int> = emptySet(),
    val monthDays: Set<Int> = emptySet(),
    val months: Set<Int> = emptySet(),
    val occurrenceCount: Int = DEFAULT_OCCURRENCE_COUNT,
) {
    companion object {
        const val DEFAULT_OCCURRENCE_COUNT = 5
        const val MAX_OCCURRENCE_COUNT = 10

        fun none(): RepeatRule = RepeatRule()
    }
}
