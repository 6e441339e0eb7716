/*
 * Draws a 20 dp rounded close icon with a null content description, so accessibility services do
 * not announce it; it is private to this file.
 */
package com.prironia.app.ui.alert

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun NativeAlertCloseIcon() {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}
