/*
 * Returns a callback that clears the edit target, empties the create screen's initial text and
 * switches to the "home" route.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import com.prironia.app.ui.create.ReminderEditTarget

internal fun resetToHomeAction(
    editTarget: MutableState<ReminderEditTarget?>,
    createInitialText: MutableState<String>,
    selectedRoute: MutableState<String>,
): () -> Unit = {
    updateEditTarget(editTarget, null)
    updateCreateInitialText(createInitialText, "")
    updateSelectedRoute(selectedRoute, "home")
}
