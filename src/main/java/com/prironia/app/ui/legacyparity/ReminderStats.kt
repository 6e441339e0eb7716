package com.prironia.app.ui.legacyparity

import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.data.ReminderRepositoryItem

/**
 * Derived aggregate stats over a reminder list: total / upcoming / done / canceled counts.
 *
 * Pure data-transformation — safe to unit-test without Android.
 */
data class ReminderStats(
    val total: Int,
    val upcoming: Int,
    val done: Int,
    val canceled: Int,
) {
    companion object {
        /**
         * Empty list yields all zeros. The three buckets sum to total only when every status is
         * one of them, e.g. 5 items with 2/1/1 counted keeps total 5.
         */
        fun from(items: List<ReminderRepositoryItem>): ReminderStats = ReminderStats(
            total = items.size,
            upcoming = items.count { it.occurrence.status == ReminderStatus.UPCOMING },
            done = items.count { it.occurrence.status == ReminderStatus.DONE },
            canceled = items.count { it.occurrence.status == ReminderStatus.CANCELED },
        )
    }
}
