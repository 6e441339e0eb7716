/*
 * Lets the all-reminders and today screens complete or start an occurrence through the
 * notification action path. One NotificationActionHandler, built from the repository and
 * scheduler, serves both operations, so gestures and notification buttons act alike.
 */
package com.prironia.app.ui

import com.prironia.app.alert.AlertAction
import com.prironia.app.alert.NotificationActionHandler
import com.prironia.app.alert.ReminderActionScheduler
import com.prironia.app.data.ReminderRepository
import com.prironia.app.ui.all.ReminderGestureActions
import com.prironia.app.ui.today.TodayReminderGestureActions

class RepositoryReminderCompletionActions(
    repository: ReminderRepository,
    scheduler: ReminderActionScheduler,
    private val onCompleted: () -> Unit = {}
) : ReminderGestureActions, TodayReminderGestureActions {
    private val actionHandler = NotificationActionHandler(
        repository = repository,
        scheduler = scheduler
    )

    override suspend fun completeOccurrence(occurrenceId: Long) {
        actionHandler.handle(AlertAction.ACKNOWLEDGE, occurrenceId)
        // Runs only after handle returns, so if handle throws, the callback is skipped; starting
        // never calls it.
        onCompleted()
    }

    // Starting goes through the alert's start-now handler: in progress, its alarm cancelled.
    override suspend fun startOccurrence(occurrenceId: Long) = actionHandler.startNow(occurrenceId)
}
