/*
 * Renders the bold "agree and continue" label for row content; with no fontSize argument it uses
 * the size of the surrounding text style.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object PrivacyAcceptButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("同意并继续", fontWeight = FontWeight.Bold)
    }
}
