/*
 * Builds a new Calendar at triggerAtMillis shifted by offset days, so an offset of 2 gives the
 * same time of day two days later.
 */
package com.prironia.app.data

import java.util.Calendar

internal class CandidateFromDayOffsetsLambda(
    private val triggerAtMillis: Long,
) : (Int) -> Calendar {
    override fun invoke(offset: Int): Calendar = Calendar.getInstance().apply {
        timeInMillis = triggerAtMillis
        add(Calendar.DAY_OF_MONTH, offset)
    }
}
