/*
 * Forwards each string it receives, with the held content state, to setContent.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

private class FeedbackContentSetter(private val content: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setContent(content, it)
}
