/*
 * Draws a 20 dp gray horizontal-ellipsis icon described as "more actions" for screen readers; it
 * handles no clicks itself, so any action belongs to an enclosing clickable.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun MoreActionsIcon() {
    Icon(Icons.Rounded.MoreHoriz, contentDescription = "更多操作", modifier = Modifier.size(20.dp), tint = Color(0xFF6B7280))
}
