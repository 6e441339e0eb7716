/*
 * Draws a 20 dp rounded check-circle icon with no content description, so screen readers skip it;
 * as a private function it can only be used in this file.
 */
package com.prironia.app.ui.alert

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun NativeAlertCheckIcon() {
    Icon(
        imageVector = Icons.Rounded.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}
