package com.prironia.app.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAuthCenter
import com.prironia.app.nativeops.NativeAuthSession
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.NativeSavedLoginStore

private suspend fun submitAuth(
    context: Context,
    onAuthChanged: () -> Unit,
    registerMode: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    submitting: MutableState<Boolean>,
    status: MutableState<String>,
    session: MutableState<NativeAuthSession?>
) {
    val result = if (registerMode.value) {
        NativeAuthCenter.register(context, phone.value, password.value, nickname.value, "")
    } else {
        NativeAuthCenter.login(context, phone.value, password.value)
    }
    // Cleared before checking the result, so a failed attempt also ends the submitting state.
    submitting.value = false
    status.value = result.message
    if (result.ok) {
        session.value = NativeAuthSessionStore.current(context)
        // A blank nickname field falls back to the session's nickname, or to empty when there is
        // no session.
        val savedNickname = nickname.value.ifBlank { session.value?.nickname.orEmpty() }
        // Runs only on success, so only accepted credentials are stored.
        NativeSavedLoginStore.save(context, phone.value, password.value, savedNickname)
        onAuthChanged()
    }
}
