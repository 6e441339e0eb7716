/*
 * Defines the bottom navigation tab model and its button, the shared status colors, and the sp
 * helpers used for legacy font sizes. A tab button colors its glyph and label orange when selected
 * and gray otherwise. The button reports selection through Role.Tab semantics.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** One bottom tab: its route key, label and glyph. */
data class PrironiaTab(
    val route: String,
    val label: String,
    val icon: String,
)

@Composable
internal fun RowScope.NavigationTabButton(tab: PrironiaTab, selected: Boolean, onClick: () -> Unit) {
    /**
     * Unselected tabs use a fixed gray instead of a theme color.
     */
    val color = if (selected) UrgentOrange else Color(0xFF777777)
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .selectable(selected = selected, role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(tab.icon, color = color, fontSize = legacySp(18))
        // Only the selected tab's label is bold.
        Text(tab.label, color = color, fontSize = legacySp(11), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * AlertRed and HealthyGreen color the permission states in PermissionRow, and UrgentOrange marks
 * the selected tab.
 */
internal val AlertRed = Color(0xFFE5484D)
internal val HealthyGreen = Color(0xFF229747)
internal val UrgentOrange = Color(0xFFFF6A00)

/** Font sizes of the legacy screens, in sp. */
internal fun legacySp(value: Int): TextUnit = value.sp

/**
 * Both forms compile to a static legacySp(int) on this file's class, so JvmName gives the
 * extension another JVM name to avoid the clash.
 */
@JvmName("legacySpOf")
internal fun Int.legacySp(): TextUnit = sp
