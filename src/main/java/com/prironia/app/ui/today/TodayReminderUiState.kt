/*
 * The default values describe the first frame: loading, an empty list, no next reminder and no
 * pending intent.
 */
package com.prironia.app.ui.today

data class TodayReminderUiState(
    val isLoading: Boolean = true,
    val reminders: List<TodayReminderUiItem> = emptyList(),
    val nextReminder: TodayReminderUiItem? = null,
    val strongCount: Int = 0,
    val pendingIntent: TodayReminderIntent? = null
)
