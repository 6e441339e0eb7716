/*
 * Adapts runOneMinuteSelfTest into a reliability-hub callback that forwards the application
 * context, the UI context and the permissionRevision state unchanged on each call.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class RunOneMinuteSelfTestFromReliabilityHub(
    private val appContext: Context,
    private val context: Context,
    private val permissionRevision: MutableState<Int>,
) : () -> Unit {
    override fun invoke() =
        runOneMinuteSelfTest(appContext, context, permissionRevision)
}
