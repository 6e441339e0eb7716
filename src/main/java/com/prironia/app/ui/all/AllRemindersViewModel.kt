/*
 * Turns a stream of reminder rows into one screen state that lists reminders, filters them and
 * counts them, and records the gesture a tap or swipe asks for. Each emission from the source is
 * collapsed to one UI item per reminder. Repeating reminders get their occurrences and an
 * aggregate status. Every change of data, filter or intent rebuilds the whole state with a fresh
 * clock reading, so counts and the visible list always reflect the same moment.
 */
package com.prironia.app.ui.all

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule
import com.prironia.app.data.AllReminderSource
import com.prironia.app.data.ReminderRepositoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AllRemindersViewModel(
    private val source: AllReminderSource,
    initialItems: List<ReminderRepositoryItem>? = null,
    private val gestureActions: ReminderGestureActions = NoopReminderGestureActions,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope? = null,
    private val gestureScope: CoroutineScope? = null
) : ViewModel() {
    // Built synchronously from any injected rows so the first published state already shows them
    // before the source emits.
    private var latestItems: List<AllReminderUiItem> = initialItems?.toUiItems(nowMillis()).orEmpty()
    private var selectedFilter: AllReminderFilter = AllReminderFilter.ALL
    private var pendingIntent: AllReminderIntent? = null
    // Loading is shown only when no initial rows were given; every later publish clears it.
    private val mutableUiState = MutableStateFlow(buildUiState(isLoading = initialItems == null))

    val uiState: StateFlow<AllRemindersUiState> = mutableUiState.asStateFlow()

    init {
        actionScope().launch {
            // Each emission replaces the whole item list rather than merging into it.
            source.observeAllReminders().collect { items ->
                latestItems = items.toUiItems(nowMillis())
                publishState()
            }
        }
    }

    fun selectFilter(filter: AllReminderFilter) {
        selectedFilter = filter
        publishState()
    }

    fun onReminderTap(occurrenceId: Long) {
        // The intent stays in every rebuilt state until another tap or left swipe overwrites it.
        pendingIntent = AllReminderIntent.Execute(occurrenceId)
        publishState()
    }

    fun onSwipeLeft(occurrenceId: Long) {
        pendingIntent = AllReminderIntent.Edit(occurrenceId)
        publishState()
    }

    fun onSwipeRight(occurrenceId: Long) {
        // Only launches the completion, without touching the state here.
        gestureActionScope().launch {
            gestureActions.completeOccurrence(occurrenceId)
        }
    }

    private fun publishState() {
        mutableUiState.value = buildUiState(isLoading = false)
    }

    private fun buildUiState(isLoading: Boolean): AllRemindersUiState {
        // The clock is read once so the visible list and all counts use the same instant.
        val now = nowMillis()
        val filter = selectedFilter
        val items = latestItems
        return AllRemindersUiState(
            isLoading = isLoading,
            selectedFilter = filter,
            reminders = items,
            visibleReminders = items.filterBy(filter, now),
            totalCount = items.size,
            upcomingCount = items.count { it.isUpcomingFuture(now) },
            inProgressCount = items.count { it.isInProgress(now) },
            strongCount = items.count { it.level == ReminderLevel.STRONG },
            doneCount = items.count { it.status == ReminderStatus.DONE },
            pendingIntent = pendingIntent
        )
    }

    internal fun List<ReminderRepositoryItem>.toUiItems(now: Long): List<AllReminderUiItem> {
        // Canceled reminders are dropped, and the rest are grouped by reminder id into one item
        // each. The items are sorted by trigger time, with ties broken by occurrence id.
        return filter { it.reminder.status != ReminderStatus.CANCELED }
            .groupBy { it.reminder.id }
            .values
            .mapNotNull { itemsForReminder -> itemsForReminder.toPlanUiItem(now) }
            .sortedWith(compareBy<AllReminderUiItem> { it.triggerAtMillis }.thenBy { it.occurrenceId })
    }

    private fun List<ReminderRepositoryItem>.toPlanUiItem(now: Long): AllReminderUiItem? {
        val firstItem = firstOrNull() ?: return null
        // Either a repeat type other than NONE or a rule frequency other than NONE makes the
        // reminder repeating.
        val isRepeating = firstItem.reminder.repeatType != RepeatType.NONE ||
            firstItem.reminder.repeatRule?.frequency.let { it != null && it != RepeatFrequency.NONE }
        val sortedOccurrences = filter { it.occurrence.status != ReminderStatus.CANCELED }
            .sortedWith(compareBy<ReminderRepositoryItem> { it.occurrence.triggerAtMillis }.thenBy { it.occurrence.id })
        // A reminder whose occurrences are all canceled produces no item.
        if (sortedOccurrences.isEmpty()) return null
        if (!isRepeating) {
            val occurrence = sortedOccurrences.first()
            return AllReminderUiItem(
                reminderId = occurrence.reminder.id,
                occurrenceId = occurrence.occurrence.id,
                content = occurrence.reminder.content,
                triggerAtMillis = occurrence.occurrence.triggerAtMillis,
                level = occurrence.reminder.level,
                status = occurrence.occurrence.status,
                isRepeat = false
            )
        }
        // A rule count is clamped, so 0 becomes 1. Without a count, the number of surviving
        // occurrences is used.
        val totalCount = firstItem.reminder.repeatRule?.occurrenceCount?.coerceIn(1, RepeatRule.MAX_OCCURRENCE_COUNT) ?: sortedOccurrences.size
        val repeatOccurrences = sortedOccurrences.map { occurrence ->
            RepeatOccurrenceUiItem(
                occurrenceId = occurrence.occurrence.id,
                triggerAtMillis = occurrence.occurrence.triggerAtMillis,
                status = occurrence.occurrence.status,
                hasOccurred = occurrence.occurrence.status != ReminderStatus.UPCOMING || occurrence.occurrence.triggerAtMillis <= now
            )
        }
        // Capped at the total, so extra past occurrences never show more than, say, 5 of 5.
        val completedCount = repeatOccurrences.count { it.hasOccurred }.coerceAtMost(totalCount)
        val aggregateStatus = when {
            // With a total of 3 and 3 DONE occurrences, the status is DONE. With 1 past occurrence
            // and 1 DONE, it is IN_PROGRESS.
            repeatOccurrences.count { it.status == ReminderStatus.DONE } >= totalCount -> ReminderStatus.DONE
            completedCount > 0 -> ReminderStatus.IN_PROGRESS
            else -> ReminderStatus.UPCOMING
        }
        // The shown occurrence is the next future UPCOMING one, otherwise the first one not done,
        // and otherwise the last one.
        val primaryOccurrence = sortedOccurrences.firstOrNull {
            it.occurrence.status == ReminderStatus.UPCOMING && it.occurrence.triggerAtMillis > now
        } ?: sortedOccurrences.firstOrNull { it.occurrence.status != ReminderStatus.DONE } ?: sortedOccurrences.last()
        return AllReminderUiItem(
            reminderId = firstItem.reminder.id,
            occurrenceId = primaryOccurrence.occurrence.id,
            content = firstItem.reminder.content,
            triggerAtMillis = primaryOccurrence.occurrence.triggerAtMillis,
            level = firstItem.reminder.level,
            status = aggregateStatus,
            isRepeat = true,
            elapsedCount = completedCount,
            totalOccurrences = totalCount,
            occurrences = repeatOccurrences
        )
    }

    private fun List<AllReminderUiItem>.filterBy(filter: AllReminderFilter, now: Long): List<AllReminderUiItem> {
        return when (filter) {
            AllReminderFilter.ALL -> this
            // An UPCOMING item whose time has passed falls under IN_PROGRESS instead, so the two
            // filters never share an item.
            AllReminderFilter.UPCOMING -> filter { it.isUpcomingFuture(now) }
            AllReminderFilter.IN_PROGRESS -> filter { it.isInProgress(now) }
            AllReminderFilter.DONE -> filter { it.status == ReminderStatus.DONE }
        }
    }

    private fun AllReminderUiItem.isUpcomingFuture(now: Long): Boolean {
        return status == ReminderStatus.UPCOMING && triggerAtMillis > now
    }

    private fun AllReminderUiItem.isInProgress(now: Long): Boolean {
        // An UPCOMING item past its trigger time is treated as in progress, matching the count and
        // the filter.
        return status == ReminderStatus.IN_PROGRESS ||
            (status == ReminderStatus.UPCOMING && triggerAtMillis <= now)
    }

    // An injected scope takes precedence over the ViewModel's own scope.
    private fun actionScope(): CoroutineScope = scope ?: viewModelScope

    // Gestures fall back to the action scope when no separate scope is given.
    private fun gestureActionScope(): CoroutineScope = gestureScope ?: actionScope()
}
