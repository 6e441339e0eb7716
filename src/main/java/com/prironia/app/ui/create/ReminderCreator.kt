/*
 * Contract for creating and editing reminders. Only createFromText has no default implementation.
 */
package com.prironia.app.ui.create

interface ReminderCreator {
    /**
     * By default, everything in the draft except sourceText is ignored.
     */
    suspend fun createFromDraft(draft: CreateReminderDraft): CreateReminderResult {
        return createFromText(draft.sourceText)
    }
    suspend fun createFromText(text: String): CreateReminderResult
    suspend fun updateFromDraft(
        reminderId: Long,
        occurrenceId: Long,
        draft: CreateReminderDraft,
    ): CreateReminderResult {
        // The default update changes nothing and passes false, true and the draft's parsed
        // reminder positionally.
        return CreateReminderResult(
            false,
            true,
            draft.parsedReminder,
        )
    }
}
