/*
 * A no-argument callback that sets the selected route to "levelPicker".
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class SelectLevelPickerRoute(
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedRoute.value = "levelPicker"
    }
}
