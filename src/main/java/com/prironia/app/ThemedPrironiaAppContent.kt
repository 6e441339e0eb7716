package com.prironia.app

import androidx.compose.runtime.Composable
import com.prironia.app.ui.theme.PrironiaTheme

/**
 * Wraps PrironiaAppContent so PrironiaApp renders inside PrironiaTheme.
 */
internal val ThemedPrironiaAppContent: @Composable () -> Unit = @Composable {
    PrironiaTheme(
        content = PrironiaAppContent,
    )
}
