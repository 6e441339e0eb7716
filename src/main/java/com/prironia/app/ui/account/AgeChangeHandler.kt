/*
 * Age field callback that keeps up to three digits as an Int, so "4a2" stores 42 and empty input
 * stores null.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile

private class AgeChangeHandler(private val profile: MutableState<NativeAccountProfile>) : (String) -> Unit {
    override fun invoke(it: String) {
        profile.value = profile.value.copy(age = it.filter { char -> char.isDigit() }.take(3).toIntOrNull())
    }
}
