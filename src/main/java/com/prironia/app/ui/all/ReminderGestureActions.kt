package com.prironia.app.ui.all

/**
 * Gesture actions on the All reminders list.
 */
interface ReminderGestureActions {
    /** Marks the given occurrence as done. */
    suspend fun completeOccurrence(occurrenceId: Long)
}
