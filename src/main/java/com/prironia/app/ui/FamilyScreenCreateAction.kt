/*
 * Zero-argument action that creates a family group from the entered name. It shows a progress
 * status at once, then runs the create call, applies its result and reloads the family list inside
 * a coroutine.
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeFamily
import com.prironia.app.nativeops.NativeFamilyCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FamilyScreenCreateAction(
    val coroutineScope: CoroutineScope,
    val status: MutableState<String>,
    val context: Context,
    val familyName: MutableState<String>,
    val families: MutableState<List<NativeFamily>>,
    val familyScreenTitle: String,
) : () -> Unit {
    override fun invoke() {
        // The status is set before launching, so the progress message appears even if the
        // coroutine starts later.
        setFamilyStatus(status, "\u6b63\u5728\u521b\u5efa\u5bb6\u5ead\u5c0f\u7ec4...")
        coroutineScope.launch {
            // The name is read when the coroutine runs, not when the action was built.
            val result = NativeFamilyCenter.createFamily(context, getFamilyName(familyName))
            applyFamilyResult(context, status, families, result)
            // The reload comes after the result is applied, so the refreshed list replaces
            // whatever applyFamilyResult put into families.
            reloadFamilies(familyScreenTitle, coroutineScope, status, context, families)
        }
    }
}
