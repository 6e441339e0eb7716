/*
 * Checks a draft against a given clock time and collects every missing required field; only
 * content and trigger time are checked, and nowMillis can be passed in for tests.
 */
package com.prironia.app.core.create

object ReminderDraftValidator {
    fun validate(
        draft: ReminderDraft,
        nowMillis: Long = System.currentTimeMillis()
    ): ReminderDraftValidation {
        val missingFields = buildSet {
            // Whitespace-only content such as "  " counts as missing.
            if (draft.content.trim().isEmpty()) {
                add(ReminderField.CONTENT)
            }
            // A reminder needs a trigger time that is still in the future
            if (draft.triggerAtMillis == null || draft.triggerAtMillis <= nowMillis) {
                // A time equal to now, e.g. both 1000, also fails.
                add(ReminderField.TIME)
            }
        }

        return ReminderDraftValidation(
            canConfirm = missingFields.isEmpty(),
            missingFields = missingFields
        )
    }
}
