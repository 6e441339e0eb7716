/*
 * Renders the bold "save quiet hours" label inside row content, sized by the surrounding text
 * style since no fontSize is passed.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object QuietHoursSaveButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("保存静默时间", fontWeight = FontWeight.Bold)
    }
}
