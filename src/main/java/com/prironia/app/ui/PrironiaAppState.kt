package com.prironia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.scheduler.ReminderScheduler
import com.prironia.app.ui.create.ReminderEditOccurrence
import com.prironia.app.ui.create.ReminderEditTarget

// Writers and readers of PrironiaApp's state holders, in the forms the pieces call them.

internal fun setSelectedRoute(selectedRoute: MutableState<String>, route: String) {
    selectedRoute.value = route
}

internal fun updateSelectedRoute(selectedRoute: MutableState<String>, route: String) {
    selectedRoute.value = route
}

internal fun setOnboardingInProgress(onboardingInProgress: MutableState<Boolean>, inProgress: Boolean) {
    onboardingInProgress.value = inProgress
}

internal fun updateLastCompletedContent(lastCompletedContent: MutableState<String>, content: String) {
    lastCompletedContent.value = content
}

internal fun updateEditTarget(editTarget: MutableState<ReminderEditTarget?>, target: ReminderEditTarget?) {
    editTarget.value = target
}

internal fun updateCreateInitialText(createInitialText: MutableState<String>, text: String) {
    createInitialText.value = text
}

internal fun setPendingExecutionOccurrenceId(pendingExecutionOccurrenceId: MutableState<Long?>, occurrenceId: Long?) {
    pendingExecutionOccurrenceId.value = occurrenceId
}

internal fun reminderItemsOf(allReminderItems: State<List<ReminderRepositoryItem>>): List<ReminderRepositoryItem> =
    allReminderItems.value

/**
 * A fresh create: no edit target, the example (or nothing) as the initial text, route "create".
 */
internal fun openCreate(
    editTarget: MutableState<ReminderEditTarget?>,
    createInitialText: MutableState<String>,
    selectedRoute: MutableState<String>,
    example: String = "",
) {
    editTarget.value = null
    createInitialText.value = example
    selectedRoute.value = "create"
}

/**
 * Makes the reminder of this occurrence the edit target (with all its occurrences) and opens
 * create, which edits when a target is set. An id no longer in the list only shows a toast.
 */
internal fun openEditForOccurrence(
    context: Context,
    allReminderItems: State<List<ReminderRepositoryItem>>,
    editTarget: MutableState<ReminderEditTarget?>,
    createInitialText: MutableState<String>,
    selectedRoute: MutableState<String>,
    occurrenceId: Long,
) {
    val items = allReminderItems.value
    val item = items.firstOrNull { it.occurrence.id == occurrenceId }
    if (item == null) {
        Toast.makeText(context, "这条提醒已不存在", Toast.LENGTH_SHORT).show()
        return
    }
    val reminder = item.reminder
    editTarget.value = ReminderEditTarget(
        reminderId = reminder.id,
        occurrenceId = occurrenceId,
        sourceText = reminder.content,
        content = reminder.content,
        level = reminder.level,
        repeatType = reminder.repeatType,
        repeatRule = reminder.repeatRule,
        triggerAtMillis = item.occurrence.triggerAtMillis,
        familyId = reminder.familyId,
        assignedToUserId = reminder.assignedToUserId,
        assigneeLabel = reminder.assigneeLabel,
        occurrences = items.filter { it.reminder.id == reminder.id }.map {
            ReminderEditOccurrence(it.occurrence.id, it.occurrence.triggerAtMillis, it.occurrence.status)
        },
    )
    createInitialText.value = reminder.content
    selectedRoute.value = "create"
}

/**
 * The page the back button of a sub-page returns to.
 */
internal fun backRouteFor(route: String): String = when (route) {
    "levelPicker", "reliabilityHub", "speechEngines", "accountHub", "aboutHub", "helpHub", "family", "share" -> "me"
    "quietHours", "reliabilityGuide" -> "reliabilityHub"
    "apiKey" -> "speechEngines"
    "account", "profile" -> "accountHub"
    "about", "privacy", "update", "donate" -> "aboutHub"
    "feedback", "community" -> "helpHub"
    else -> "home"
}

/**
 * BootRescheduleHandler's alreadyDelivered, as BootReceiver gives it.
 */
internal fun Context.rescheduleFilter(): (Long) -> Boolean =
    { occurrenceId -> ReminderScheduler.wasGuardFired(this, occurrenceId) }
