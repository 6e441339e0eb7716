/*
 * Draws a row of rounded bars whose heights follow an animated microphone level. The level is
 * clamped to 0..100, turned into a fraction and animated. Each bar scales that fraction by its own
 * weight from BarShape. When inactive, the target falls to 0 and the bars switch to the neutral
 * color.
 */
package com.prironia.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.prironia.app.ui.UrgentOrange

/**
 * Per-bar height weights, symmetric around the centre; the list size sets how many bars are drawn.
 */
private val BarShape = listOf(0.35f, 0.6f, 0.85f, 1f, 0.85f, 0.6f, 0.35f)

/** Bars that follow the microphone level (0..100) while [active]; [compact] draws them lower. */
@Composable
fun VoiceWaveform(level: Int, active: Boolean, compact: Boolean, modifier: Modifier = Modifier) {
    // Example: level 150 clamps to 100 and gives 1f, while inactive ignores level and animates
    // toward 0f.
    val shown by animateFloatAsState(if (active) level.coerceIn(0, 100) / 100f else 0f, label = "voiceLevel")
    Row(
        modifier = modifier
            .height(if (compact) 20.dp else 36.dp)
            .semantics { contentDescription = "录音音量" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Height fraction is 0.15 + 0.85 × shown × weight, so every bar is 15% tall at 0, and at 1
        // the centre bar fills the row.
        BarShape.forEach { weight ->
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight(0.15f + 0.85f * shown * weight)
                    .background(if (active) UrgentOrange else Color(0xFFD0D4DA), RoundedCornerShape(2.dp)),
            )
        }
    }
}
