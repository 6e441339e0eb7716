/*
 * Renders a bold white "OK, keep going →" label; the RowScope receiver limits calls to row content
 * such as a button's slot.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.EncourageBackHomeButtonLabel() {
    Text("好的，继续努力 →", color = Color.White, fontWeight = FontWeight.Bold)
}
