/*
 * Click handler that passes its stored occurrenceId to onComplete.
 */
package com.prironia.app.ui.all

internal class AllRemindersPanelComplete(private val onComplete: (Long) -> Unit, private val occurrenceId: Long) : () -> Unit { override fun invoke() = onComplete(occurrenceId) }
