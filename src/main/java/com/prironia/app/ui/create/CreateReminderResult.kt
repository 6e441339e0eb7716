/*
 * Reports the outcome of creating a reminder, including whether a time must still be entered by
 * hand.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder

data class CreateReminderResult(
    val success: Boolean,
    val needsManualTime: Boolean,
    val parsedReminder: ParsedReminder,
    val reminderId: Long? = null,
    val occurrenceId: Long? = null,
    val triggerAtMillis: Long? = null
)
