package com.prironia.app

import androidx.compose.runtime.Composable
import com.prironia.app.ui.theme.PrironiaTheme

/**
 * Wraps PrironiaNativeActivityLambda1 so PrironiaApp renders inside PrironiaTheme.
 */
internal val PrironiaNativeActivityLambda2: @Composable () -> Unit = @Composable {
    PrironiaTheme(
        content = PrironiaNativeActivityLambda1,
    )
}
