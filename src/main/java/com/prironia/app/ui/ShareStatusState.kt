/*
 * Each call of this factory creates a new, independent Compose string state that starts empty.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ShareStatusState: () -> MutableState<String> = { mutableStateOf("") }
