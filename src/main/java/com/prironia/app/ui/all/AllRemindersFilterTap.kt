/*
 * Click handler that reports its fixed filter to onFilterSelected when invoked.
 */
package com.prironia.app.ui.all

internal class AllRemindersFilterTap(private val onFilterSelected: (AllReminderFilter) -> Unit, private val filter: AllReminderFilter) : () -> Unit { override fun invoke() = onFilterSelected(filter) }
