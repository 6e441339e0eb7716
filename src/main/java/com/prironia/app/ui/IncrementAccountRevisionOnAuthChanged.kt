/*
 * Bumps the account revision by one after an auth change; Int overflow wraps to Int.MIN_VALUE.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class IncrementAccountRevisionOnAuthChanged(
    private val accountRevision: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        accountRevision.value = accountRevision.value + 1
    }
}
