package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SpeechEngineTestButtonLabel(
    buttonLabel: String,
) {
    val buttonTextSize = 11.legacySp()
    // Kept to one line at 11 legacy sp, so a long label is cut off instead of wrapping.
    Text(
        buttonLabel,
        fontSize = buttonTextSize,
        maxLines = 1,
    )
}
