/*
 * Text-change callback that stores the invite code in upper case, for example "ab3x" becomes
 * "AB3X".
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import java.util.Locale

class FamilyScreenInviteCodeCallback(
    val inviteCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Locale.ROOT keeps the case mapping the same on every device locale.
        setInviteCode(inviteCode, it.uppercase(Locale.ROOT))
    }
}
