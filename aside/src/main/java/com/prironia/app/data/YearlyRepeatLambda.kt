/*
 * Expands a year offset into candidate timestamps across every month in months and every day in
 * monthDays, going month by month through YearlyMonthLambda in list order.
 */
package com.prironia.app.data

import java.util.Calendar

internal class YearlyRepeatLambda(
    private val months: List<Int>,
    private val monthDays: List<Int>,
    private val base: Calendar,
    private val repository: ReminderRepository,
    private val triggerAtMillis: Long,
) : (Int) -> Sequence<Long> {
    override fun invoke(yearOffset: Int): Sequence<Long> {
        return months.asSequence().flatMap(YearlyMonthLambda(monthDays = monthDays, base = base, yearOffset = yearOffset, repository = repository, triggerAtMillis = triggerAtMillis))
    }
}
