package com.prironia.app.data

import java.util.Calendar

internal class MonthlyCandidateLambda(
    private val monthBase: Calendar,
    private val repository: ReminderRepository,
    private val base: Calendar,
    private val expectedMonth: Int,
    private val triggerAtMillis: Long,
) : (Int) -> Long? {
    override fun invoke(day: Int): Long? {
        // Cloned so the shared monthBase stays on day 1 for the other days.
        val candidate = monthBase.clone() as Calendar
        // Day 31 in a 30-day month rolls into the next month and fails the check below.
        candidate.set(Calendar.DAY_OF_MONTH, day)
        repository.copyTimeOfDayFrom(candidate, base)
        // Drops days that rolled over into another month or are not after the trigger time
        return candidate.takeIf { it.get(Calendar.MONTH) == expectedMonth && it.timeInMillis > triggerAtMillis }?.timeInMillis
    }
}
