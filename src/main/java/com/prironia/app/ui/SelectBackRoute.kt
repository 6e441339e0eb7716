/*
 * A no-argument callback that replaces the current route with whatever backRouteFor maps it to.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectBackRoute(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedRoute.value = backRouteFor(selectedRoute.value)
    }
}
