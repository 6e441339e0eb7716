/*
 * Renders a bold Chinese label confirming the three HarmonyOS startup settings are done, at
 * legacySp(12), callable only within row content such as button bodies.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object AutostartConfirmedButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("我已完成鸿蒙三项启动设置", fontSize = legacySp(12), fontWeight = FontWeight.Bold)
    }
}
