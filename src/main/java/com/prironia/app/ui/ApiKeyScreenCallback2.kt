package com.prironia.app.ui

/**
 * Discards every value it receives; no state is updated.
 */
object ApiKeyScreenCallback2 : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
