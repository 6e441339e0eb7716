/*
 * Names the shared preferences file and token key, and reads the stored token.
 */
package com.prironia.app.nativeops

import android.content.Context

object NativeAuthStore {
    const val PREFS_NAME = "prironia_prefs"
    const val KEY_AUTH_TOKEN = "auth_token"

    fun authToken(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_AUTH_TOKEN, "")
            .orEmpty()
            .trim()

    /**
     * Trims first, so " abc " gives "Bearer abc".
     */
    fun authorizationHeader(token: String): String = "Bearer ${token.trim()}"
}
