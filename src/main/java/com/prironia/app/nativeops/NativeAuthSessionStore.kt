/*
 * Keeps the signed-in user's session in the shared preferences file named by NativeAuthStore,
 * storing the token under NativeAuthStore's key so both objects read the same token. persist
 * writes the token, a logged-in flag and the profile fields. current rebuilds a session from them,
 * and clear wipes them. A separate last-seen handoff code lets callers skip a code they have
 * already handled.
 */
package com.prironia.app.nativeops

import android.content.Context

object NativeAuthSessionStore {

    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_INVITE_CODE = "invite_code"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_LAST_WECHAT_HANDOFF = "last_wechat_handoff_code"

    /**
     * All fields go through one editor. apply() writes to disk in the background, but the
     * in-memory values update at once, so a current() call right after sees them.
     */
    fun persist(context: Context, session: NativeAuthSession) {
        context.prefs().edit().apply {
            putString(NativeAuthStore.KEY_AUTH_TOKEN, session.token)
            putBoolean(KEY_LOGGED_IN, true)
            putString(KEY_USER_NAME, session.nickname)
            putString(KEY_USER_PHONE, session.phone)
            putString(KEY_INVITE_CODE, session.inviteCode)
            apply()
        }
    }

    fun current(context: Context): NativeAuthSession? {
        val prefs = context.prefs()
        val token = prefs.getString(NativeAuthStore.KEY_AUTH_TOKEN, "") ?: ""
        // Both the token and the flag must be present. A token written without the flag, or a true
        // flag with a blank token, gives null.
        if (token.isBlank() || !prefs.getBoolean(KEY_LOGGED_IN, false)) return null
        return NativeAuthSession(
            token = token,
            nickname = prefs.getString(KEY_USER_NAME, "") ?: "",
            phone = prefs.getString(KEY_USER_PHONE, "") ?: "",
            inviteCode = prefs.getString(KEY_INVITE_CODE, "") ?: "",
        )
    }

    fun displayName(context: Context): String {
        val session = current(context) ?: return ""
        // Falls back from nickname to phone to a fixed logged-in label. For example, a blank
        // nickname with phone "555" gives "555". With no session it gives "".
        return session.nickname.ifBlank { session.phone.ifBlank { "已登录" } }
    }

    fun clear(context: Context) {
        context.prefs().edit().apply {
            remove(NativeAuthStore.KEY_AUTH_TOKEN)
            remove(KEY_USER_NAME)
            remove(KEY_USER_PHONE)
            remove(KEY_INVITE_CODE)
            // The flag is set to false, not removed. current() treats the two the same.
            putBoolean(KEY_LOGGED_IN, false)
            apply()
        }
    }

    /**
     * Only the most recent code is kept, so the sequence A, B, A returns true all three times,
     * while A, A returns true then false. Blank codes return false and are never stored.
     */
    fun markHandoffIfNew(context: Context, handoffCode: String): Boolean {
        val prefs = context.prefs()
        val code = handoffCode.trim()
        if (code.isBlank()) return false
        if (prefs.getString(KEY_LAST_WECHAT_HANDOFF, "") == code) return false
        prefs.edit().putString(KEY_LAST_WECHAT_HANDOFF, code).apply()
        return true
    }

    private fun Context.prefs() =
        getSharedPreferences(NativeAuthStore.PREFS_NAME, Context.MODE_PRIVATE)
}
