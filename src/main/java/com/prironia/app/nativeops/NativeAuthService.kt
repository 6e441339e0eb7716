/*
 * Contract for login, registration and device registration: login and register return a session,
 * and registerDevice sends device details under a token.
 */
package com.prironia.app.nativeops

import android.content.Context
import java.io.IOException

interface NativeAuthService {
    @Throws(IOException::class)
    fun login(credentials: NativeAuthCredentials): NativeAuthSession
    @Throws(IOException::class)
    fun register(credentials: NativeAuthCredentials): NativeAuthSession
    @Throws(IOException::class)
    fun registerDevice(context: Context, token: String)
}
