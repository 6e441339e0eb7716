/*
 * Saves the edited profile through the account center, then ends the saving state and shows the
 * result message.
 */
package com.prironia.app.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAccountProfile
import com.prironia.app.nativeops.NativeAccountProfileCenter

private suspend fun saveAccountProfile(
    context: Context,
    profile: MutableState<NativeAccountProfile>,
    saving: MutableState<Boolean>,
    status: MutableState<String>,
    onProfileChanged: () -> Unit,
) {
    val result = NativeAccountProfileCenter.update(context, profile.value)
    saving.value = false
    status.value = result.message
    // A returned profile replaces the local copy even when the save fails; onProfileChanged runs
    // only on success.
    result.profile?.let { profile.value = it }
    if (result.ok) onProfileChanged()
}
