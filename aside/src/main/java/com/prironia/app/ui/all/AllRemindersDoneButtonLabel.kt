/*
 * Keeps one shared composable lambda that draws a bold 12sp check-mark label inside a row, so
 * every caller reuses the same lambda instance.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The private constructor blocks instances, so only the companion's INSTANCE is used.
 */
internal class AllRemindersDoneButtonLabel private constructor() {
    companion object {
        // Content of the done button
        @JvmField
        val INSTANCE: @Composable RowScope.() -> Unit = {
            Text("✓ 已完成", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
