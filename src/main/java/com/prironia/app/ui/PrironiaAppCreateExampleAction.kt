/*
 * Adapts a one-argument callback for example strings. Each string received is passed to
 * openCreate, together with the edit target, initial-text and route states given at construction.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import com.prironia.app.ui.create.ReminderEditTarget

internal class PrironiaAppCreateExampleAction(
    private val editTarget: MutableState<ReminderEditTarget?>,
    private val createInitialText: MutableState<String>,
    private val selectedRoute: MutableState<String>,
) : (String) -> Unit {
    /**
     * The example string goes through unchanged, so any checking of it happens inside openCreate.
     */
    override fun invoke(example: String) {
        openCreate(editTarget, createInitialText, selectedRoute, example)
    }
}
