/*
 * Holds the state a join needs and runs the join, result and reload steps as one suspend call.
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeFamily
import com.prironia.app.nativeops.NativeFamilyCenter
import kotlinx.coroutines.CoroutineScope

/** Joins the family for the entered invite code, then reloads the family list. */
internal class FamilyScreenJoinBlock(
    private val context: Context,
    private val inviteCode: MutableState<String>,
    private val status: MutableState<String>,
    private val families: MutableState<List<NativeFamily>>,
    private val familyScreenTitle: String,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * This is a suspend function, so it must be called from a coroutine. It sets no progress
     * status itself, so any message shown before the join is up to the caller. The coroutineScope
     * is passed on only to reloadFamilies.
     */
    suspend fun execute() {
        val result = NativeFamilyCenter.joinFamily(context, getInviteCode(inviteCode))
        applyFamilyResult(context, status, families, result)
        reloadFamilies(familyScreenTitle, coroutineScope, status, context, families)
    }
}
