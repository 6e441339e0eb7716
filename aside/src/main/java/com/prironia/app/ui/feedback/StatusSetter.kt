/*
 * Forwards each string it receives, with the held status state, to setStatus.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

private class StatusSetter(private val status: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setStatus(status, it)
}
