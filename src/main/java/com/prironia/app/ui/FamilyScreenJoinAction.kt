/*
 * Zero-argument action that joins a family group with the entered invite code. It shows a progress
 * status at once, then runs the join call, applies its result and reloads the family list inside a
 * coroutine.
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeFamily
import com.prironia.app.nativeops.NativeFamilyCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FamilyScreenJoinAction(
    val coroutineScope: CoroutineScope,
    val status: MutableState<String>,
    val context: Context,
    val inviteCode: MutableState<String>,
    val families: MutableState<List<NativeFamily>>,
    val familyScreenTitle: String,
) : () -> Unit {
    override fun invoke() {
        // The status is set before launching, so the progress message appears before the join call
        // runs.
        setFamilyStatus(status, "\u6b63\u5728\u52a0\u5165\u5bb6\u5ead\u5c0f\u7ec4...")
        coroutineScope.launch {
            // The invite code is read when the coroutine runs. It has already been uppercased if
            // it was entered through FamilyScreenInviteCodeCallback.
            val result = NativeFamilyCenter.joinFamily(context, getInviteCode(inviteCode))
            applyFamilyResult(context, status, families, result)
            // The reload comes after the result is applied, so the list reflects the join once it
            // has finished.
            reloadFamilies(familyScreenTitle, coroutineScope, status, context, families)
        }
    }
}
