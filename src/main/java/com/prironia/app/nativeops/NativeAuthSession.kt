/*
 * Authenticated session; token is required, and the other fields default to empty strings.
 */
package com.prironia.app.nativeops

data class NativeAuthSession(
    val token: String,
    val nickname: String = "",
    val phone: String = "",
    val inviteCode: String = "",
)
