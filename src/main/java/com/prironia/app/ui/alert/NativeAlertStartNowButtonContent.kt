/*
 * Fills a button row with a play icon followed by the extra-bold 17 sp label "现在去做"; as a RowScope
 * extension it can only be called inside Row content, such as a Button's content lambda.
 */
package com.prironia.app.ui.alert

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.NativeAlertStartNowButtonContent() {
    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null)
    Text(
        "现在去做",
        fontSize = 17.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
