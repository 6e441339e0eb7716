/*
 * Carries an operation's success flag, a message and an optional profile that defaults to null.
 */
package com.prironia.app.nativeops

data class NativeAccountProfileResult(
    val ok: Boolean,
    val message: String,
    val profile: NativeAccountProfile? = null
)
