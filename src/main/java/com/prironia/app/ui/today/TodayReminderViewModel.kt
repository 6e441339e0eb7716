/*
 * Turns the reminders the source reports for one day into the today screen's state, and records
 * the user's gestures. The day window is read once at construction, and a collector replaces the
 * whole state on each emission. Taps and left swipes store an intent that is written into the
 * state and carried into every rebuilt state. Right swipes and start-now hand the occurrence id to
 * the gesture actions in a coroutine and leave the state alone.
 */
package com.prironia.app.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.data.TodayReminderSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TodayReminderViewModel(
    private val source: TodayReminderSource,
    private val todayWindowProvider: () -> TodayWindow = {
        systemTodayWindow()
    },
    private val gestureActions: TodayReminderGestureActions = NoopTodayReminderGestureActions,
    private val scope: CoroutineScope? = null,
    private val gestureScope: CoroutineScope? = null,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TodayReminderUiState())
    // Kept apart from the state so that each rebuild in toUiState carries the latest intent
    // forward; without it the next emission from the source would drop the intent.
    private var pendingIntent: TodayReminderIntent? = null
    val uiState: StateFlow<TodayReminderUiState> = mutableUiState.asStateFlow()

    init {
        // Read only once, so the query keeps the day that was current when the view model was
        // built.
        val window = todayWindowProvider()
        actionScope().launch {
            source.observeToday(window.startInclusiveMillis, window.endExclusiveMillis).collect { items ->
                mutableUiState.value = items.toUiState()
            }
        }
    }

    fun onReminderTap(occurrenceId: Long) {
        pendingIntent = TodayReminderIntent.Execute(occurrenceId)
        mutableUiState.value = mutableUiState.value.copy(pendingIntent = pendingIntent)
    }

    fun onSwipeLeft(occurrenceId: Long) {
        pendingIntent = TodayReminderIntent.Edit(occurrenceId)
        mutableUiState.value = mutableUiState.value.copy(pendingIntent = pendingIntent)
    }

    fun onSwipeRight(occurrenceId: Long) {
        gestureActionScope().launch {
            gestureActions.completeOccurrence(occurrenceId)
        }
    }

    fun onStartNow(occurrenceId: Long) {
        gestureActionScope().launch {
            gestureActions.startOccurrence(occurrenceId)
        }
    }

    private fun List<ReminderRepositoryItem>.toUiState(): TodayReminderUiState {
        // Items are sorted by trigger time, and equal times keep the source order. For example,
        // 09:00 DONE and 10:00 UPCOMING STRONG give nextReminder 10:00 and strongCount 1.
        // nextReminder is null when nothing is upcoming.
        val items = sortedBy { item -> item.occurrence.triggerAtMillis }.map { item ->
            TodayReminderUiItem(
                reminderId = item.reminder.id,
                occurrenceId = item.occurrence.id,
                content = item.reminder.content,
                triggerAtMillis = item.occurrence.triggerAtMillis,
                level = item.reminder.level,
                status = item.occurrence.status,
            )
        }
        val nextUpcoming = items.firstOrNull { item -> item.status == ReminderStatus.UPCOMING }
        val strongUpcomingCount = items.count { item ->
            item.level == ReminderLevel.STRONG &&
                item.status == ReminderStatus.UPCOMING
        }
        return TodayReminderUiState(
            isLoading = false,
            reminders = items,
            nextReminder = nextUpcoming,
            strongCount = strongUpcomingCount,
            pendingIntent = pendingIntent,
        )
    }

    // An injected scope replaces viewModelScope when one is given. Gesture work first tries its
    // own scope, then this one.
    private fun actionScope(): CoroutineScope = scope ?: viewModelScope

    private fun gestureActionScope(): CoroutineScope = gestureScope ?: actionScope()
}
