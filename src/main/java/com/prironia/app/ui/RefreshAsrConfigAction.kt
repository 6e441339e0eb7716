/*
 * Adapts refreshAsrConfig into a no-argument callback by holding its scope, status state, client
 * and context.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prironia.app.nativeops.NativeAsrConfigClient

import kotlinx.coroutines.CoroutineScope

internal class RefreshAsrConfigAction(
    private val coroutineScope: CoroutineScope,
    private val asrConfigStatus: MutableState<String>,
    private val asrConfigClient: NativeAsrConfigClient,
    private val context: Context,
) : () -> Unit {
    /**
     * The context comes last in this call but first in neither list, so reordering the constructor
     * must keep this positional mapping.
     */
    override fun invoke() =
        refreshAsrConfig(coroutineScope, asrConfigStatus, asrConfigClient, context)
}
