/*
 * Presents a beta-user community panel: a title and a line listing feedback topics, then a
 * light-green box whose text says the developer's QR code comes from the website or an
 * administrator. The title and description have no wrapping layout here, so they rely on the
 * caller's container to stack them above the box.
 */
package com.prironia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ReminderWechatGroupPanel() {
    Text("内测用户社群", fontSize = legacySp(20), fontWeight = FontWeight.ExtraBold, lineHeight = legacySp(24))
    Text(
        "反馈提醒可靠性、语音识别、家人协作和小米/鸿蒙后台表现。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = legacySp(12),
        lineHeight = legacySp(18)
    )
    Spacer(Modifier.height(12.dp))
    // The box fills the width at a fixed 180 dp height; clip runs before background so the green
    // fill follows the rounded corners instead of painting square edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFEAF7EE)),
        contentAlignment = Alignment.Center
    ) {
        // The Column centers each line horizontally, while the Box's Center alignment centers the
        // Column as a whole vertically.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("开发者微信", color = HealthyGreen, fontSize = legacySp(20), fontWeight = FontWeight.ExtraBold, lineHeight = legacySp(24))
            Text("内测阶段请从官网或管理员获取二维码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12), lineHeight = legacySp(16))
        }
    }
}
