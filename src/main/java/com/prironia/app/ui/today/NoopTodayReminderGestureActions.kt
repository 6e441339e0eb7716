/*
 * Implements the gesture actions with suspend functions that return immediately and change
 * nothing.
 */
package com.prironia.app.ui.today

/**
 * Default no-op implementation.
 */
object NoopTodayReminderGestureActions : TodayReminderGestureActions {
    override suspend fun completeOccurrence(occurrenceId: Long) = Unit

    override suspend fun startOccurrence(occurrenceId: Long) = Unit
}
