/*
 * Each call of this factory creates a new, independent Compose string state with a fixed default
 * value.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val LastCompletedContentState: () -> MutableState<String> = { mutableStateOf("这件事") }
