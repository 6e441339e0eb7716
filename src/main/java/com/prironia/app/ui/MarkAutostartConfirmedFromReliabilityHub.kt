/*
 * Runs the same steps as MarkAutostartConfirmedAction for the reliability hub: it stores the
 * autostart confirmation, increments permissionRevision and shows a long self-test toast.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prironia.app.nativeops.VendorReliabilityState

internal class MarkAutostartConfirmedFromReliabilityHub(
    private val appContext: Context,
    private val context: Context,
    private val permissionRevision: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        VendorReliabilityState.markAutostartConfirmed(appContext)
        // The increment follows the store call, so any reader keyed on the revision sees the
        // confirmed state.
        permissionRevision.value += 1
        Toast.makeText(context, "已记录启动管理设置，请运行 1 分钟自检", Toast.LENGTH_LONG).show()
    }
}
