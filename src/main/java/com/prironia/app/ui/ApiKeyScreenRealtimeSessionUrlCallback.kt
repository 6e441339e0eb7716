/*
 * Callback that takes a string and ignores it, so every call has no effect.
 */
package com.prironia.app.ui

object ApiKeyScreenRealtimeSessionUrlCallback : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
