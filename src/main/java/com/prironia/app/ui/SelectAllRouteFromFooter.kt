/*
 * Sets the shared route to "all" through setSelectedRoute, with the same effect as SelectAllRoute.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectAllRouteFromFooter(
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "all")
    }
}
