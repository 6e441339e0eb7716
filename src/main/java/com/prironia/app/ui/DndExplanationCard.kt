/*
 * Explains quiet hours for recurring reminders with a bold headline and a smaller muted example;
 * it adds no container of its own, so the caller's layout arranges the pieces.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun DndExplanationCard() {
    Text("静默时段内的循环提醒会跳过，且不占循环次数", fontWeight = FontWeight.Bold)
    // This 6 dp height gap separates headline from example only when the caller stacks children
    // vertically, as a Column does.
    Spacer(Modifier.height(6.dp))
    Text(
        "例如每 3 小时提醒一次，落在静默时间内的节点不会触发，系统会继续生成后面的有效提醒。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = legacySp(12),
        lineHeight = legacySp(18)
    )
}
