/*
 * Each invocation hands the shared route state and the "donate" key to setSelectedRoute.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class PrironiaAppDonateRouteAction(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSelectedRoute(selectedRoute, "donate")
    }
}
