package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class IncrementAccountRevisionSecond(
    private val accountRevision: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Same increment as IncrementAccountRevisionFirst, with the same wraparound.
        accountRevision.value = accountRevision.value + 1
    }
}
