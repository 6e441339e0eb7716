/*
 * A no-argument callback that sets the selected route to "apiKey".
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectApiKeyRoute(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedRoute.value = "apiKey"
    }
}
