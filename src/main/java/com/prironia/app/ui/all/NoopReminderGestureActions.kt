/*
 * Supplies a ReminderGestureActions whose completeOccurrence ignores the id and returns at once
 * without doing anything.
 */
package com.prironia.app.ui.all

object NoopReminderGestureActions : ReminderGestureActions {
    override suspend fun completeOccurrence(occurrenceId: Long) = Unit
}
