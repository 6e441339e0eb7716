/*
 * Click action tied to one region option; invoking it replaces the profile state with a copy whose
 * region is that option.
 */
package com.prironia.app.ui.account

import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile

private class RegionOptionAction(
    private val option: String,
    private val profile: MutableState<NativeAccountProfile>
) : () -> Unit {
    override fun invoke() {
        profile.value = profile.value.copy(region = option)
    }
}
