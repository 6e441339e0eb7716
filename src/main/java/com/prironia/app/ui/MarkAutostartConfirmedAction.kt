/*
 * A no-argument callback that stores the autostart confirmation, bumps permissionRevision and then
 * shows a long toast asking the user to run the one-minute self-test.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prironia.app.nativeops.VendorReliabilityState

internal class MarkAutostartConfirmedAction(
    private val appContext: Context,
    private val context: Context,
    private val permissionRevision: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        VendorReliabilityState.markAutostartConfirmed(appContext)
        // The bump comes after the stored confirmation, so any composition reading
        // permissionRevision re-runs and sees it.
        permissionRevision.value += 1
        Toast.makeText(context, "已记录启动管理设置，请运行 1 分钟自检", Toast.LENGTH_LONG).show()
    }
}
