/*
 * Wraps openEditForOccurrence in a (Long) -> Unit callback. The callback captures the context, the
 * reminder list and the three pieces of shared UI state, so callers pass only an occurrence id.
 * Each call forwards that id unchanged.
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.ui.create.ReminderEditTarget

internal fun openEditForOccurrenceAction(
    context: Context,
    allReminderItems: State<List<ReminderRepositoryItem>>,
    editTarget: MutableState<ReminderEditTarget?>,
    createInitialText: MutableState<String>,
    selectedRoute: MutableState<String>,
): (Long) -> Unit = { occurrenceId ->
    openEditForOccurrence(
        context = context,
        allReminderItems = allReminderItems,
        editTarget = editTarget,
        createInitialText = createInitialText,
        selectedRoute = selectedRoute,
        occurrenceId = occurrenceId,
    )
}
