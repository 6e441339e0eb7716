/*
 * Forwards each string it receives, with the held type state, to setType.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

private class FeedbackTypeSetter(private val type: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setType(type, it)
}
