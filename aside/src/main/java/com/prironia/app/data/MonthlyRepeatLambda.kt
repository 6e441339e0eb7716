/*
 * Turns a month offset from base into timestamps for each of monthDays in that month, dropping the
 * days MonthlyCandidateLambda rejects.
 */
package com.prironia.app.data

import java.util.Calendar

internal class MonthlyRepeatLambda(
    private val base: Calendar,
    private val monthDays: List<Int>,
    private val repository: ReminderRepository,
    private val triggerAtMillis: Long,
) : (Int) -> Sequence<Long> {
    override fun invoke(offset: Int): Sequence<Long> {
        val monthBase = base.clone() as Calendar
        // Day 1 exists in every month, so adding the offset lands on the intended month, and
        // expectedMonth is read from that month.
        monthBase.set(Calendar.DAY_OF_MONTH, 1)
        monthBase.add(Calendar.MONTH, offset)
        val expectedMonth = monthBase.get(Calendar.MONTH)
        return monthDays.asSequence().mapNotNull(MonthlyCandidateLambda(monthBase = monthBase, repository = repository, base = base, expectedMonth = expectedMonth, triggerAtMillis = triggerAtMillis))
    }
}
