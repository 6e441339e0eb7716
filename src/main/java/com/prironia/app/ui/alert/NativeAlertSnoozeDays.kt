/*
 * Each call returns a new Compose integer state starting at 0, never a shared one.
 */
package com.prironia.app.ui.alert

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NativeAlertSnoozeDays : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
