/*
 * Renders the bold "not now, use on-device reminders first" label, usable only inside row content
 * such as a button.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.SkipLoginButtonLabel() {
    Text("稍后再说，先使用本机提醒", fontWeight = FontWeight.Bold)
}
