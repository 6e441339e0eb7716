/*
 * Returns a fresh Compose MutableState of String, initially empty.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun initialTextState(): MutableState<String> = mutableStateOf("")
