/*
 * Completes a reminder occurrence chosen by id. It looks up the reminder's text in the current
 * item list and stores it in lastCompletedContent, then completes the occurrence in a coroutine
 * and switches the route to "encourage". The text is written before the launch, so it is already
 * set when the route changes.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prironia.app.data.ReminderRepositoryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CompleteOccurrenceAction(
    private val coroutineScope: CoroutineScope,
    private val allReminderItems: State<List<ReminderRepositoryItem>>,
    private val lastCompletedContent: MutableState<String>,
    private val reminderCompletionActions: RepositoryReminderCompletionActions,
    private val selectedRoute: MutableState<String>
) : (Long) -> Unit {
    override fun invoke(occurrenceId: Long) {
        // Ids of zero or below return at once, so nothing is stored or completed.
        if (occurrenceId <= 0L) return
        // Falls back to a generic phrase when the reminder is missing or has no text
        val completedContent = reminderItemsOf(allReminderItems).firstOrNull { it.occurrence.id == occurrenceId }
            ?.reminder
            ?.content
            .takeUnless { it.isNullOrBlank() }
            ?: "这件事"
        lastCompletedContent.value = completedContent
        coroutineScope.launch {
            reminderCompletionActions.completeOccurrence(occurrenceId)
            // Runs only after completeOccurrence returns; if that call throws, the route is not
            // changed.
            selectedRoute.value = "encourage"
        }
    }
}
