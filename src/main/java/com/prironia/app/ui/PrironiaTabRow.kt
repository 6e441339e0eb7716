/*
 * Returns a composable slot that draws a full-width row, 56 dp high, with one NavigationTabButton
 * for each tab, in list order. A tab shows as selected when its route equals selectedRoute.
 * Clicking the "create" tab goes through openCreate, which also receives the edit target and
 * initial text state. Any other tab only changes the selected route.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prironia.app.ui.create.ReminderEditTarget

@Composable
internal fun prironiaTabRow(
    tabs: List<PrironiaTab>,
    createInitialText: MutableState<String>,
    selectedRoute: MutableState<String>,
    editTarget: MutableState<ReminderEditTarget?>,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEach { tab ->
            val isSelected = selectedRoute.value == tab.route
            NavigationTabButton(
                tab = tab,
                selected = isSelected,
                onClick = {
                    if (tab.route == "create") {
                        // The click is routed through openCreate even when "create" is already
                        // selected.
                        openCreate(
                            editTarget = editTarget,
                            createInitialText = createInitialText,
                            selectedRoute = selectedRoute,
                        )
                    } else {
                        updateSelectedRoute(selectedRoute, tab.route)
                    }
                },
            )
        }
    }
}
