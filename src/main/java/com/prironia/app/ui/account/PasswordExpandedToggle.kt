/*
 * Click action that flips the shared expanded flag each time it is invoked.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState

private class PasswordExpandedToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
