package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class OpenEncourageFromAll(
    private val lastCompletedContent: MutableState<String>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    /**
     * Same two writes as OpenEncourageFromToday; keep both in step.
     */
    override fun invoke() {
        lastCompletedContent.value = "\u8fd9\u4ef6\u4e8b"
        selectedRoute.value = "encourage"
    }
}
