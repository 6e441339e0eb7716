/*
 * Each invocation passes the shared route state and the "profile" key to setSelectedRoute.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class PrironiaAppProfileRouteAction(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "profile")
    }
}
