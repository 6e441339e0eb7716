package com.prironia.app

import androidx.compose.runtime.Composable
import com.prironia.app.ui.PrironiaApp

/**
 * Held as one shared value so PrironiaNativeActivityLambda2 can pass it as theme content.
 */
internal val PrironiaNativeActivityLambda1: @Composable () -> Unit = @Composable {
    PrironiaApp()
}
