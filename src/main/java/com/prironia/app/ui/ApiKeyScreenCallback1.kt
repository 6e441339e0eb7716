package com.prironia.app.ui

/**
 * Does nothing with the entered text, so input here changes no state.
 */
object ApiKeyScreenCallback1 : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
