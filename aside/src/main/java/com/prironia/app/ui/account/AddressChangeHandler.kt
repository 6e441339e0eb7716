/*
 * Text-field callback that writes the typed address into the shared profile state, keeping only
 * its first 64 characters.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile

private class AddressChangeHandler(private val profile: MutableState<NativeAccountProfile>) : (String) -> Unit {
    override fun invoke(it: String) {
        profile.value = profile.value.copy(address = it.take(64))
    }
}
