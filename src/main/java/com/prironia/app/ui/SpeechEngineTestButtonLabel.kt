/*
 * Draws a speech-engine test button's label as a single line, with its size set through
 * 11.legacySp().
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SpeechEngineTestButtonLabel(
    buttonLabel: String,
) {
    Text(
        buttonLabel,
        fontSize = 11.legacySp(),
        maxLines = 1,
    )
}
