/*
 * Summarizes the home screen's reminders and picks the rows to show, at most five, with overdue
 * rows folded to one unless expanded.
 */
package com.prironia.app.ui

data class HomeScreenState(
    val totalCount: Int,
    val rows: List<HomeReminderUiItem>,
    val nextReminder: HomeReminderUiItem?,
    val overdueCount: Int = 0,
    val shouldFoldOverdue: Boolean = false
) {
    fun visibleRows(expandOverdue: Boolean): List<HomeReminderUiItem> {
        if (!shouldFoldOverdue || expandOverdue) return rows.take(5)
        val overdue = rows.filter { it.isOverdue }
        val upcomingRows = rows.filterNot { it.isOverdue }
        // With 3 overdue and 6 upcoming rows, folding shows 1 overdue then 4 upcoming, so overdue
        // rows come first whatever their original order.
        return overdue.take(1) + upcomingRows.take(5 - overdue.take(1).size)
    }
}
