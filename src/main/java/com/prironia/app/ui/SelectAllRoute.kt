/*
 * Callback that sets the shared route state to "all" through setSelectedRoute.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectAllRoute(
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "all")
    }
}
