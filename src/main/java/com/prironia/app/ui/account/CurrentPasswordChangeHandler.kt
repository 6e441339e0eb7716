/*
 * Stores each typed current password in its state as is, with no filtering or length cap.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState

private class CurrentPasswordChangeHandler(private val currentPassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        currentPassword.value = it
    }
}
