/*
 * Passes the shared route state and the "about" key to setSelectedRoute each time it is invoked.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class PrironiaAppAboutRouteAction(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "about")
    }
}
