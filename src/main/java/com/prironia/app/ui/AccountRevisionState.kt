/*
 * Creates observable Compose state for an Int that starts at zero.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun accountRevisionState(): MutableState<Int> = mutableStateOf(0)
