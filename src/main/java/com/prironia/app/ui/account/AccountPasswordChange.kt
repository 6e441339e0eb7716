/*
 * Sends the entered current and new passwords to the account center and shows the result in the
 * caller's Compose states.
 */
package com.prironia.app.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfileCenter

private suspend fun changeAccountPassword(
    context: Context,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    saving: MutableState<Boolean>,
    status: MutableState<String>,
    passwordExpanded: MutableState<Boolean>,
) {
    val result = NativeAccountProfileCenter.changePassword(context, currentPassword.value, newPassword.value)
    saving.value = false
    status.value = result.message
    // On failure the typed passwords stay for a retry; on success both fields are cleared and the
    // section collapses.
    if (result.ok) {
        currentPassword.value = ""
        newPassword.value = ""
        passwordExpanded.value = false
    }
}
