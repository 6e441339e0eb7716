/*
 * Hosts a screen in a Scaffold with a bottom navigation bar, and keeps only the selected route's
 * key in saveable state. The route is rebuilt from that key on each recomposition. Both the bar
 * and the content lambda get a callback that writes the key, so either can switch routes.
 */
package com.prironia.app.ui.legacyparity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun LegacyShell(
    initialRoute: LegacyRoute = LegacyRoutes.Home,
    content: @Composable (LegacyRoute, (LegacyRoute) -> Unit) -> Unit,
) {
    // initialRoute is read only on first composition; after that the saved key wins, even if the
    // caller passes a different initialRoute.
    var selectedKey by rememberSaveable { mutableStateOf(initialRoute.key) }
    val selectedRoute = LegacyRoutes.routeFor(selectedKey)

    Scaffold(
        bottomBar = {
            LegacyBottomNavigation(selectedRoute, onRouteSelected = { destination ->
                selectedKey = destination.key
            })
        },
        containerColor = LegacyTokens.Background,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The inner padding keeps content clear of the bottom bar.
            content(selectedRoute) { destination -> selectedKey = destination.key }
        }
    }
}
