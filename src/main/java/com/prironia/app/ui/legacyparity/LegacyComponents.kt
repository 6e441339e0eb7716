/*
 * Draws the bottom navigation bar, with one clickable tab for each entry in
 * LegacyRoutes.bottomTabs, in a fixed-height row on an elevated surface. The bar keeps no
 * selection state of its own. The caller passes in the selected route and receives the tapped
 * route through onRouteSelected, so the highlight only moves once the caller updates
 * selectedRoute. Each tab compares itself with that route to choose its text colour, font weight
 * and background.
 */
package com.prironia.app.ui.legacyparity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LegacyBottomNavigation(
    selectedRoute: LegacyRoute,
    onRouteSelected: (LegacyRoute) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = LegacyTokens.Surface,
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(LegacyTokens.BottomNavigationHeight)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tabs appear in bottomTabs order, and equality with selectedRoute decides
            // highlighting, so no tab is highlighted if selectedRoute is not among them.
            LegacyRoutes.bottomTabs.forEach { route ->
                LegacyBottomNavigationItem(
                    route = route,
                    selected = route == selectedRoute,
                    onClick = { onRouteSelected(route) }
                )
            }
        }
    }
}

@Composable
private fun RowScope.LegacyBottomNavigationItem(
    route: LegacyRoute,
    selected: Boolean,
    onClick: () -> Unit
) {
    val color = if (selected) LegacyTokens.BrandOrangeDark else LegacyTokens.TextSecondary
    // weight(1f) comes from the RowScope receiver and gives every tab an equal share of the row
    // width, while only the selected tab gets the background tint.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(LegacyTokens.BottomNavigationHeight)
            .clickable(onClick = onClick)
            .then(
                if (selected) Modifier.background(LegacyTokens.Background) else Modifier
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = route.label,
            color = color,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
