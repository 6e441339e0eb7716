/*
 * Forwards each string it receives, with the held contact state, to setContact.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.MutableState

private class FeedbackContactSetter(private val contact: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setContact(contact, it)
}
