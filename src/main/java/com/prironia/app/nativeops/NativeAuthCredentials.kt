/*
 * Phone and password for login; nickname and inviteCode only go into registration.
 */
package com.prironia.app.nativeops

data class NativeAuthCredentials(
    val phone: String,
    val password: String,
    val nickname: String = "",
    val inviteCode: String = "",
)
