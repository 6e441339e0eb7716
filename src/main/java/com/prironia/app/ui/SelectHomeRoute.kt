/*
 * A no-argument callback that sets the selected route to "home".
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectHomeRoute(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedRoute.value = "home"
    }
}
