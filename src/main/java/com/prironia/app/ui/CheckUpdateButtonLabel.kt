/*
 * Renders the plain check-for-update label, taking size and weight from the surrounding text style
 * because neither is passed.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CheckUpdateButtonLabel {
    @Composable
    fun RowScope.invoke() {
                Text("检查更新")
    }
}
