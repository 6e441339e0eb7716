/*
 * Forwards the click to runOneMinuteSelfTest, passing both contexts and the permission revision
 * state through unchanged.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class RunOneMinuteSelfTestAction(
    private val appContext: Context,
    private val context: Context,
    private val permissionRevision: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        runOneMinuteSelfTest(appContext, context, permissionRevision)
    }
}
