/*
 * Phone field callback that keeps only digits, at most eleven, so "+1 (555)" becomes "1555"; the
 * result may be empty.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile

private class PhoneChangeHandler(private val profile: MutableState<NativeAccountProfile>) : (String) -> Unit {
    override fun invoke(it: String) {
        profile.value = profile.value.copy(phone = it.filter { char -> char.isDigit() }.take(11))
    }
}
