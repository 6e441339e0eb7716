/*
 * Adapts downloadOfflineModel into a no-argument callback by holding the context, coroutine scope
 * and status state that it passes on every call.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class DownloadOfflineModelAction(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val offlineModelStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() =
        downloadOfflineModel(context, coroutineScope, offlineModelStatus)
}
