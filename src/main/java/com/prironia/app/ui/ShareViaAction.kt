/*
 * Adapts shareVia into a callback that takes a channel string, passing it with the held scope,
 * share status state and context on each call.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ShareViaAction(
    private val coroutineScope: CoroutineScope,
    private val shareStatus: MutableState<String>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(channel: String) =
        shareVia(coroutineScope, shareStatus, context, channel)
}
