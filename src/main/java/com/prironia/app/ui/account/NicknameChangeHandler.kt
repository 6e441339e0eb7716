/*
 * Text-field callback that writes the typed nickname into the profile state, cut to its first 40
 * characters.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile

private class NicknameChangeHandler(private val profile: MutableState<NativeAccountProfile>) : (String) -> Unit {
    override fun invoke(it: String) {
        profile.value = profile.value.copy(nickname = it.take(40))
    }
}
