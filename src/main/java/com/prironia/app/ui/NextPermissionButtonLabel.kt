/*
 * Renders the bold "configure next item" label at legacySp(12); the RowScope receiver restricts
 * calls to row content such as button bodies.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object NextPermissionButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("配置下一项", fontSize = legacySp(12), fontWeight = FontWeight.Bold)
    }
}
