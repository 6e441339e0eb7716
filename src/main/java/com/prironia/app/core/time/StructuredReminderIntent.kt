/*
 * Holds one parsed reminder request; time and date fields default to null, and other defaults are
 * no repeat, low confidence and no missing fields.
 */
package com.prironia.app.core.time

data class StructuredReminderIntent(
    val success: Boolean,
    val content: String,
    val repeatRule: RepeatRule = RepeatRule.none(),
    val hour: Int? = null,
    val minute: Int? = null,
    val month: Int? = null,
    val dayOfMonth: Int? = null,
    val startDelayMinutes: Int? = null,
    val needsManualTime: Boolean = false,
    val needsUserConfirmation: Boolean = false,
    val confidence: SemanticParseConfidence = SemanticParseConfidence.LOW,
    val missingFields: Set<SemanticMissingField> = emptySet(),
)
