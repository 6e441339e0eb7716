/*
 * Registers or logs in through NativeAuthCenter, saves phone, password and nickname to
 * NativeSavedLoginStore only when the result is ok, then always passes the result to onDone.
 */
package com.prironia.app.ui.account

import android.content.Context
import com.prironia.app.nativeops.NativeAuthCenter
import com.prironia.app.nativeops.NativeAuthResult
import com.prironia.app.nativeops.NativeSavedLoginStore

internal suspend fun submitAuth(
    context: Context,
    registerMode: Boolean,
    phone: String,
    password: String,
    nickname: String,
    onDone: (NativeAuthResult) -> Unit,
) {
    val result = if (registerMode) {
        NativeAuthCenter.register(context, phone, password, nickname, "")
    } else {
        NativeAuthCenter.login(context, phone, password)
    }
    if (result.ok) {
        // A blank nickname falls back to the session's nickname, or to an empty string when there
        // is no session.
        val savedNickname = nickname.ifBlank { result.session?.nickname.orEmpty() }
        NativeSavedLoginStore.save(context, phone, password, savedNickname)
    }
    onDone(result)
}
