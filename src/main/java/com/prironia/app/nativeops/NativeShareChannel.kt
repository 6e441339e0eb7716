/*
 * Describes one share target. Scope defaults to the key, and the flags choose the system share or
 * the clipboard.
 */
package com.prironia.app.nativeops

data class NativeShareChannel(
    val key: String,
    val label: String,
    val scope: String = key,
    val usesSystemShare: Boolean = true,
    val usesClipboard: Boolean = false,
)
