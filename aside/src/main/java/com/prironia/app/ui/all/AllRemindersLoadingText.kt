/*
 * Text slot that shows spec.loadingText in bold with the theme's onSurfaceVariant colour;
 * AllRemindersInfoCardContent passes it to InfoCard.
 */
package com.prironia.app.ui.all

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class AllRemindersLoadingText(private val spec: AllRemindersScreenSpec) : @Composable () -> Unit { @Composable override fun invoke() = Text(spec.loadingText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold) }
