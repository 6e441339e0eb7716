/*
 * Starts a version check by calling the checkVersionNow extension on the supplied coroutine scope.
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.NativeAppVersionClient
import kotlinx.coroutines.CoroutineScope

internal class PrironiaAppVersionCheckAction(
    private val coroutineScope: CoroutineScope,
    private val versionStatus: MutableState<String>,
    private val versionClient: NativeAppVersionClient,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The scope, status state, client and context are all fixed at construction, and each
        // invocation reuses them.
        coroutineScope.checkVersionNow(versionStatus, versionClient, context)
    }
}
