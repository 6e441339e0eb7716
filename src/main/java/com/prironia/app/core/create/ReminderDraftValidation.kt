/*
 * As built by ReminderDraftValidator, canConfirm is true exactly when missingFields is empty.
 */
package com.prironia.app.core.create

data class ReminderDraftValidation(
    val canConfirm: Boolean,
    val missingFields: Set<ReminderField>
)
