/*
 * Renders the back-arrow label at legacySp(12); the RowScope receiver limits calls to row content
 * such as a button body.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BackButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("← 返回", fontSize = legacySp(12))
    }
}
