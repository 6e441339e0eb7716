/*
 * Clears the pending execution occurrence by setting the shared id state to null.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class ClearPendingExecutionOccurrence(
    private val pendingExecutionOccurrenceId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        pendingExecutionOccurrenceId.value = null
    }
}
