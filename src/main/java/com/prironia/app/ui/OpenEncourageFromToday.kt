/*
 * Sets a fixed completed-content text and switches to the encourage route; OpenEncourageFromAll
 * performs the same two writes.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class OpenEncourageFromToday(
    private val lastCompletedContent: MutableState<String>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        lastCompletedContent.value = "\u8fd9\u4ef6\u4e8b"
        selectedRoute.value = "encourage"
    }
}
