/*
 * Text-field callback that stores the typed bio in the shared profile state, keeping at most 120
 * characters.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile

private class BioChangeHandler(private val profile: MutableState<NativeAccountProfile>) : (String) -> Unit {
    override fun invoke(it: String) {
        profile.value = profile.value.copy(bio = it.take(120))
    }
}
