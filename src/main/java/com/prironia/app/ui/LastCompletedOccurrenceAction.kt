/*
 * Builds the handler for completing a reminder occurrence. It saves the reminder's text for
 * display, completes the occurrence in a coroutine, and then moves the app to the "encourage"
 * route.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prironia.app.data.ReminderRepositoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun lastCompletedOccurrenceAction(
    coroutineScope: CoroutineScope,
    allReminderItems: State<List<ReminderRepositoryItem>>,
    lastCompletedContent: MutableState<String>,
    reminderCompletionActions: RepositoryReminderCompletionActions,
    selectedRoute: MutableState<String>,
): (Long) -> Unit = { occurrenceId ->
    if (occurrenceId > 0L) {
        // If no item matches, or the item's text is blank, a fixed fallback label is used instead.
        val content = allReminderItems.value
            .firstOrNull { it.occurrence.id == occurrenceId }
            ?.reminder
            ?.content
            .orEmpty()
            .ifBlank { "这件事" }
        updateLastCompletedContent(lastCompletedContent, content)
        coroutineScope.launch {
            reminderCompletionActions.completeOccurrence(occurrenceId)
            // Runs only after completeOccurrence returns, so the route switches once completion is
            // done.
            updateSelectedRoute(selectedRoute, "encourage")
        }
    }
}
