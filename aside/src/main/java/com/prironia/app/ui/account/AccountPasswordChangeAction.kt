/*
 * Handles a password-change tap: it rejects the tap while the shared saving flag is set, otherwise
 * sets the flag and launches AccountPasswordChangeBlock in the given scope with the context, both
 * password fields, saving, status and passwordExpanded.
 */
package com.prironia.app.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AccountPasswordChangeAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val status: MutableState<String>,
    private val passwordExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ignore repeated taps while a save is still running.
        if (saving.value) return
        // The flag is set before launching, so a tap that arrives while the coroutine is starting
        // is already rejected.
        saving.value = true
        scope.launch(
            block = AccountPasswordChangeBlock(
                context,
                currentPassword,
                newPassword,
                saving,
                status,
                passwordExpanded
            )
        )
    }
}
