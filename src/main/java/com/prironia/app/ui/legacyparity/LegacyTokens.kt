/*
 * Shared colours and sizes for the legacy-parity screens; LegacyShell reads Background as its
 * Scaffold container colour, so changing it recolours every screen behind the shell.
 */
package com.prironia.app.ui.legacyparity

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object LegacyTokens {
    val BrandOrange: Color = Color(0xFFFF8A00)
    val BrandOrangeDark: Color = Color(0xFFE66F00)
    val Background: Color = Color(0xFFFFF7ED)
    val Surface: Color = Color.White
    val TextPrimary: Color = Color(0xFF1F2937)
    val TextSecondary: Color = Color(0xFF6B7280)
    val Border: Color = Color(0xFFFFD7A8)

    /**
     * Sizes are in dp, so they scale with screen density.
     */
    val PhoneHorizontalPadding = 16.dp
    val BottomNavigationHeight = 56.dp
    val CardRadius = 8.dp
}
