/*
 * Callback that sets the shared route state to "aboutHub" through setSelectedRoute.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectAboutHubRoute(
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "aboutHub")
    }
}
