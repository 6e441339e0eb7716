/*
 * Shows an option's short title on one line at size 10.legacySp(), and adds an ellipsis when the
 * title is too long.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.prironia.app.speech.SpeechEngineOption

@Composable
internal fun RowScope.SpeechPriorityShortTitle(option: SpeechEngineOption?) {
    // A null option shows a fixed fallback label instead of a title.
    Text(
        option?.shortTitle ?: "不使用",
        fontSize = 10.legacySp(),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
