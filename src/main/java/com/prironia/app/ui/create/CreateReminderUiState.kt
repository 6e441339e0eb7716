/*
 * Snapshot of the creation screen. Every field has a default, so CreateReminderUiState() is the
 * blank EMPTY state with nothing parsed, created or failed.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder

data class CreateReminderUiState(
    val inputText: String = "",
    val status: CreateReminderUiStatus = CreateReminderUiStatus.EMPTY,
    val canConfirm: Boolean = false,
    val parsedReminder: ParsedReminder? = null,
    val preview: CreateReminderPreview? = null,
    val createdReminderId: Long? = null,
    val createdOccurrenceId: Long? = null,
    val errorMessage: String? = null
)
