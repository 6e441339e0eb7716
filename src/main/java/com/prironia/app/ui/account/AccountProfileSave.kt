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
    val nextResult = NativeAccountProfileCenter.update(context, profile.value)
    // Cleared on every outcome, so the form unlocks after a failure too.
    saving.value = false
    status.value = nextResult.message
    // A returned profile replaces local edits; null keeps what was typed.
    nextResult.profile?.let { profile.value = it }
    if (nextResult.ok) onProfileChanged()
}
