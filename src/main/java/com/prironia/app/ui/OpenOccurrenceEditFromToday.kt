package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.ui.create.ReminderEditTarget

internal class OpenOccurrenceEditFromToday(
    private val context: Context,
    private val allReminderItems: State<List<ReminderRepositoryItem>>,
    private val editTarget: MutableState<ReminderEditTarget?>,
    private val createInitialText: MutableState<String>,
    private val selectedRoute: MutableState<String>
) : (Long) -> Unit {
    /**
     * Binds the captured context and states so callers supply only the Long; occurrenceId is
     * forwarded unchanged as the last argument.
     */
    override fun invoke(occurrenceId: Long) {
        openEditForOccurrence(context, allReminderItems, editTarget, createInitialText, selectedRoute, occurrenceId)
    }
}
