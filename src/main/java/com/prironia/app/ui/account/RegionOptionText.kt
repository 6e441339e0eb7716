/*
 * Composable label for one region option, drawing the option text centered in small type.
 */
package com.prironia.app.ui.account

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class RegionOptionText(private val option: String) {
    @Composable
    operator fun invoke() {
        // Only vertical padding is set, so the width, and with it how visible the centering is,
        // depends on the enclosing layout.
        Text(
            text = option,
            modifier = Modifier.padding(vertical = 10.dp),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
