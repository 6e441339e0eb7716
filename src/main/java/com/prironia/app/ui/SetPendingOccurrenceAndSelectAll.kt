/*
 * Records an occurrence id as pending execution, then switches the route to "all", so the id is
 * stored before that route is selected.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SetPendingOccurrenceAndSelectAll(
    private val pendingExecutionOccurrenceId: MutableState<Long?>,
    private val selectedRoute: MutableState<String>
) : (Long) -> Unit {
    override fun invoke(occurrenceId: Long) {
        setPendingExecutionOccurrenceId(pendingExecutionOccurrenceId, occurrenceId)
        setSelectedRoute(selectedRoute, "all")
    }
}
