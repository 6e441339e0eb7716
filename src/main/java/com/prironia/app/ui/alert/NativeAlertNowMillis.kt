/*
 * Each call creates a new Compose state holding the current wall-clock time in milliseconds.
 */
package com.prironia.app.ui.alert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NativeAlertNowMillis : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> = mutableStateOf(System.currentTimeMillis())
}
