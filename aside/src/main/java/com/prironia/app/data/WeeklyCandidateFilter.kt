/*
 * Keeps a candidate date only when the repository's conversion of its weekday is contained in
 * weekdays.
 */
package com.prironia.app.data

import java.util.Calendar

internal class WeeklyCandidateFilter(
    private val weekdays: Set<Int>,
    private val repository: ReminderRepository,
) : (Calendar) -> Boolean {
    override fun invoke(candidate: Calendar): Boolean = weekdays.contains(repository.toDomainWeekday(candidate))
}
