/*
 * Holds an auth outcome: a success flag, a message and an optional session.
 */
package com.prironia.app.nativeops

data class NativeAuthResult(
    val ok: Boolean,
    val message: String,
    val session: NativeAuthSession? = null,
)
