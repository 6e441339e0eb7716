package com.prironia.app.ui.today

/**
 * One-shot gesture actions dispatched from the Today reminder list.
 */
interface TodayReminderGestureActions {
    /**
     * Suspending, so callers must launch it from a coroutine scope.
     */
    suspend fun completeOccurrence(occurrenceId: Long)
}
