/*
 * Two intents from the Today list, each naming one occurrence id.
 */
package com.prironia.app.ui.today

sealed class TodayReminderIntent {
    data class Execute(val occurrenceId: Long) : TodayReminderIntent()
    data class Edit(val occurrenceId: Long) : TodayReminderIntent()
}
