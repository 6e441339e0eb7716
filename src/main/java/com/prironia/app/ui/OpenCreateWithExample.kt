/*
 * Wraps openCreate as a callback that takes a string, passing that example on with the
 * edit-target, initial-text and route state openCreate needs.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import com.prironia.app.ui.create.ReminderEditTarget

private class OpenCreateWithExample(
    private val editTarget: MutableState<ReminderEditTarget?>,
    private val createInitialText: MutableState<String>,
    private val selectedRoute: MutableState<String>
) : (String) -> Unit {
    override fun invoke(example: String) {
        openCreate(editTarget, createInitialText, selectedRoute, example)
    }
}
