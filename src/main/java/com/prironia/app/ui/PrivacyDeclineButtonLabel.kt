/*
 * Draws the bold decline label for a row-scoped button slot, passing a fixed color explicitly
 * instead of using the container's content color.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object PrivacyDeclineButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("不同意", color = Color(0xFF999999), fontWeight = FontWeight.Bold)
    }
}
