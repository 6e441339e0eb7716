package com.prironia.app.data

import java.util.Calendar

internal class YearlyCandidateLambda(
    private val base: Calendar,
    private val yearOffset: Int,
    private val month: Int,
    private val repository: ReminderRepository,
    private val triggerAtMillis: Long,
) : (Int) -> Long? {
    override fun invoke(day: Int): Long? {
        val candidate = base.clone() as Calendar
        candidate.add(Calendar.YEAR, yearOffset)
        // The month parameter is 1-based and Calendar months are 0-based, so 12 becomes 11.
        candidate.set(Calendar.MONTH, month - 1)
        // Day 30 with month 2 rolls into March and fails the month check.
        candidate.set(Calendar.DAY_OF_MONTH, day)
        repository.copyTimeOfDayFrom(candidate, base)
        // Drops days that rolled over into another month or are not after the trigger time
        return candidate.takeIf { it.get(Calendar.MONTH) == month - 1 && it.timeInMillis > triggerAtMillis }?.timeInMillis
    }
}
