/*
 * Wraps openCreate as a no-argument callback, calling it with the same three state holders but
 * leaving out the example argument.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import com.prironia.app.ui.create.ReminderEditTarget

private class OpenCreateWithoutExample(
    private val editTarget: MutableState<ReminderEditTarget?>,
    private val createInitialText: MutableState<String>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        openCreate(editTarget, createInitialText, selectedRoute)
    }
}
