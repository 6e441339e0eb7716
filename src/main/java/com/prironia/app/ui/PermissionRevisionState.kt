/*
 * Each call of this factory creates a new, independent Compose integer state that starts at zero.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PermissionRevisionState: () -> MutableState<Int> = { mutableStateOf(0) }
