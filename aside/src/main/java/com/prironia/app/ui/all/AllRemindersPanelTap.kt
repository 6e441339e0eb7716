/*
 * Click handler that routes occurrenceId to onEdit for an Edit intent and to onComplete otherwise,
 * matching AllRemindersPanelButtonLabel's choice.
 */
package com.prironia.app.ui.all

internal class AllRemindersPanelTap(
    private val intent: AllReminderIntent,
    private val onEdit: (Long) -> Unit,
    private val occurrenceId: Long,
    private val onComplete: (Long) -> Unit,
) : () -> Unit { override fun invoke() = if (intent is AllReminderIntent.Edit) onEdit(occurrenceId) else onComplete(occurrenceId) }
