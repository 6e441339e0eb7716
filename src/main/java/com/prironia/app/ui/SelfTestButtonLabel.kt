/*
 * Renders the bold self-test label with a stopwatch glyph, colored UrgentOrange and sized by
 * legacySp(12), for use within row content.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SelfTestButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("⏱ 自检", color = UrgentOrange, fontSize = legacySp(12), fontWeight = FontWeight.Bold)
    }
}
