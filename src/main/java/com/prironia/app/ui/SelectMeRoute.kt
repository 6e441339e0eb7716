/*
 * Switches the shared selected route to "me" and changes no other state.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectMeRoute(
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedRoute.value = "me"
    }
}
