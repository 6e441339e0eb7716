/*
 * Text-change callback that stores the entered family name unchanged through setFamilyName.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

class FamilyScreenNameCallback(
    val familyName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setFamilyName(familyName, it)
    }
}
