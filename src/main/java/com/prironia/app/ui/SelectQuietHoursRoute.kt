/*
 * A no-argument callback that sets the selected route to "quietHours".
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectQuietHoursRoute(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedRoute.value = "quietHours"
    }
}
