/*
 * Holds a saved login, with every field defaulting to empty.
 */
package com.prironia.app.nativeops

data class SavedLoginCredentials(
    val phone: String = "",
    val password: String = "",
    val nickname: String = "",
)
