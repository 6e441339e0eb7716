/*
 * Defines the app's one light Material 3 color scheme and a theme wrapper that applies it to any
 * composable content; no dark scheme exists here, so wrapped screens always get these colors.
 */
package com.prironia.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not listed here keep the lightColorScheme defaults.
 */
private val PrironiaLightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFFFF6A00),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFF1E7),
    onPrimaryContainer = Color(0xFF7A2E00),
    secondary = Color(0xFF229747),
    onSecondary = Color.White,
    background = Color(0xFFF6F7F9),
    onBackground = Color(0xFF16181D),
    surface = Color.White,
    onSurface = Color(0xFF16181D),
    surfaceVariant = Color(0xFFF0F2F5),
    onSurfaceVariant = Color(0xFF69707D),
    error = Color(0xFFD8221F),
    outline = Color(0xFFE1E4EA),
)

@Composable
fun PrironiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = PrironiaLightColors,
        content = content,
    )
}
