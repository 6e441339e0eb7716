package com.prironia.app

import androidx.compose.runtime.Composable
import com.prironia.app.ui.PrironiaApp

/**
 * Held as one shared value so ThemedPrironiaAppContent can pass it as theme content.
 */
internal val PrironiaAppContent: @Composable () -> Unit = @Composable {
    PrironiaApp()
}
