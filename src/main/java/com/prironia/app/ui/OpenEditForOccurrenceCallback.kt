/*
 * Turns openEditForOccurrence into a callback that takes only an occurrence id. The context,
 * reminder list and edit-target, initial-text and route state are fixed at construction and passed
 * through unchanged on every call.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.ui.create.ReminderEditTarget

private class OpenEditForOccurrenceCallback(
    private val context: Context,
    private val allReminderItems: State<List<ReminderRepositoryItem>>,
    private val editTarget: MutableState<ReminderEditTarget?>,
    private val createInitialText: MutableState<String>,
    private val selectedRoute: MutableState<String>
) : (Long) -> Unit {
    override fun invoke(occurrenceId: Long) {
        openEditForOccurrence(context, allReminderItems, editTarget, createInitialText, selectedRoute, occurrenceId)
    }
}
