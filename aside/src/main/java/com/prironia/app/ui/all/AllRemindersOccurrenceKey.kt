/*
 * Key function that returns each item's occurrenceId as its key.
 */
package com.prironia.app.ui.all

internal class AllRemindersOccurrenceKey : (AllReminderUiItem) -> Any? { override fun invoke(item: AllReminderUiItem): Any = item.occurrenceId }
