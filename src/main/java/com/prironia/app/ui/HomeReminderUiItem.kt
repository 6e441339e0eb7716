/*
 * Carries one reminder row's display text and color, plus overdue flag, trigger time and
 * occurrence id.
 */
package com.prironia.app.ui

import androidx.compose.ui.graphics.Color

data class HomeReminderUiItem(
    val title: String,
    val time: String,
    val level: String,
    val color: Color,
    val mark: String,
    val isOverdue: Boolean = false,
    val triggerAtMillis: Long = 0L,
    val occurrenceId: Long = 0L
)
