/*
 * Stores each typed new password in its state unchanged, with no length cap.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState

private class NewPasswordChangeHandler(private val newPassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPassword.value = it
    }
}
