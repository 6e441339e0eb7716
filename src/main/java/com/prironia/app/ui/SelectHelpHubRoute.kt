/*
 * Callback that sets the shared route state to "helpHub" through setSelectedRoute.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectHelpHubRoute(
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "helpHub")
    }
}
