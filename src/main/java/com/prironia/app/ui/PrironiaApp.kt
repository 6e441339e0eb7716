package com.prironia.app.ui

import androidx.compose.runtime.Composable
import com.prironia.app.alert.ActiveReminder

@Composable
fun PrironiaApp(activeReminder: ActiveReminder? = null) {
}
