package com.prironia.app.ui.today

/**
 * One-shot gesture actions dispatched from the Today reminder list.
 */
interface TodayReminderGestureActions {
    /**
     * Suspending, so callers must launch it from a coroutine scope.
     */
    suspend fun completeOccurrence(occurrenceId: Long)

    /** Marks the occurrence in progress, as the alert's 现在去做 does. */
    suspend fun startOccurrence(occurrenceId: Long)
}
