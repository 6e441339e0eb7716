/*
 * Immutable screen state whose defaults describe the starting point: loading, ALL filter, empty
 * lists, zero counts and no pending intent.
 */
package com.prironia.app.ui.all

data class AllRemindersUiState(
    val isLoading: Boolean = true,
    val selectedFilter: AllReminderFilter = AllReminderFilter.ALL,
    val reminders: List<AllReminderUiItem> = emptyList(),
    val visibleReminders: List<AllReminderUiItem> = emptyList(),
    val totalCount: Int = 0,
    val upcomingCount: Int = 0,
    val inProgressCount: Int = 0,
    val strongCount: Int = 0,
    val doneCount: Int = 0,
    val pendingIntent: AllReminderIntent? = null
)
