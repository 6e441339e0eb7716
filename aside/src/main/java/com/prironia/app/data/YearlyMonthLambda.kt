/*
 * Takes a 1-based month and yields timestamps for each of monthDays in that month of the offset
 * year, dropping days that YearlyCandidateLambda rejects.
 */
package com.prironia.app.data

import java.util.Calendar

internal class YearlyMonthLambda(
    private val monthDays: List<Int>,
    private val base: Calendar,
    private val yearOffset: Int,
    private val repository: ReminderRepository,
    private val triggerAtMillis: Long,
) : (Int) -> Sequence<Long> {
    override fun invoke(month: Int): Sequence<Long> {
        return monthDays.asSequence().mapNotNull(YearlyCandidateLambda(base = base, yearOffset = yearOffset, month = month, repository = repository, triggerAtMillis = triggerAtMillis))
    }
}
