package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class IncrementAccountRevisionOnProfileChanged(
    private val accountRevision: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Same increment as IncrementAccountRevisionOnAuthChanged, with the same wraparound.
        accountRevision.value = accountRevision.value + 1
    }
}
