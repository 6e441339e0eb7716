/*
 * Shows every reminder as a scrollable list that can be filtered, and sends the user's gestures
 * back to a view model. The first AllRemindersScreen overload builds that view model once per
 * application context, passes an incoming occurrence id to it as a tap, and collects its state.
 * The second overload draws that state: either a loading card, or a summary and filter bar, an
 * optional intent panel, and then an empty state or one swipeable row per reminder. Each tap,
 * swipe or panel button reports an occurrence id, and a left swipe also opens the editor. Fixed
 * texts come from the spec, and colours come from the level and status mappings at the bottom.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prironia.app.alert.AlarmReminderActionScheduler
import com.prironia.app.alert.ReminderEscalationPolicy
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.data.AllReminderSource
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.ui.ReminderSwipeSurface
import com.prironia.app.ui.RepositoryReminderCompletionActions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateful entry point. It owns the view model and converts the navigation callbacks into
 * view-model calls. Because the view model is remembered, only the first composition's values of
 * initialItems and onOpenEncourage go into it.
 */
@Composable
fun AllRemindersScreen(
    initialItems: List<ReminderRepositoryItem>? = null,
    modifier: Modifier = Modifier,
    onOpenEncourage: () -> Unit = AllRemindersEncourageNoOp(),
    onOpenEdit: (Long) -> Unit = AllRemindersEditNoOp(),
    initialOccurrenceId: Long? = null,
    onInitialIntentConsumed: () -> Unit = AllRemindersIntentConsumedNoOp(),
) {
    // The application context is used instead of the activity context so that the remember key
    // below stays the same across activity recreation.
    val context = LocalContext.current.applicationContext
    // The view model and its dependencies are only rebuilt when the application context changes.
    val viewModel = remember(context) {
        val database = PrironiaDatabaseProvider.repository(context)
        // The repository returned by the provider also implements AllReminderSource; the same
        // object serves as both the read source and the completion repository.
        val source: AllReminderSource = database
        // One scheduler is created for each remembered view model and handed to the completion
        // actions. Its lifetime is the same as the view model's.
        val scheduler = AlarmReminderActionScheduler(context)
        // onCompleted is wired to onOpenEncourage, so finishing a reminder through these actions
        // can lead to the encourage screen.
        val actions = RepositoryReminderCompletionActions(
            repository = database,
            scheduler = scheduler,
            onCompleted = onOpenEncourage,
        )
        // initialItems is passed only when the view model is built. A null value leaves the view
        // model to load the reminders from source.
        AllRemindersViewModel(source, initialItems, actions)
    }
    // Every new uiState emission recomposes the stateless overload below with the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()

    // The effect is keyed on the id, so it runs again only when a different id arrives. A null id
    // does nothing. The tap is sent before onInitialIntentConsumed, so the caller is told the
    // intent was used only after the view model has received it.
    LaunchedEffect(initialOccurrenceId) {
        if (initialOccurrenceId != null) {
            viewModel.onReminderTap(initialOccurrenceId)
            onInitialIntentConsumed()
        }
    }

    // Delegates to the stateless overload. A left swipe first tells the view model and then calls
    // onOpenEdit with the same id, so the editor opens for the reminder that was swiped.
    AllRemindersScreen(
        modifier = modifier,
        uiState = uiState,
        spec = AllRemindersScreenSpec.default(),
        onFilterSelected = viewModel::selectFilter,
        onReminderTap = viewModel::onReminderTap,
        onSwipeLeft = { occurrenceId ->
            viewModel.onSwipeLeft(occurrenceId)
            onOpenEdit(occurrenceId)
        },
        onSwipeRight = viewModel::onSwipeRight,
    )
}

/**
 * Stateless renderer. It reads only uiState and spec and reports user actions through the four
 * callbacks, which makes it usable with a prepared state.
 */
@Composable
fun AllRemindersScreen(
    modifier: Modifier = Modifier,
    uiState: AllRemindersUiState,
    spec: AllRemindersScreenSpec,
    onFilterSelected: (AllReminderFilter) -> Unit,
    onReminderTap: (Long) -> Unit,
    onSwipeLeft: (Long) -> Unit,
    onSwipeRight: (Long) -> Unit,
) {
    // Every item key must be unique within the list. The fixed string keys cannot clash with the
    // Long occurrence ids. However, two visible reminders with the same occurrenceId would make
    // the lazy list throw.
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While loading, only the loading card is shown: no filters, no panel and no rows.
        if (uiState.isLoading) {
            item(key = "loading") {
                InfoCard {
                    Text(spec.loadingText, fontWeight = FontWeight.ExtraBold)
                }
            }
        } else {
            // The summary and filter bar share one lazy item, so they always scroll together as a
            // single block.
            item(key = "filters") {
                SummaryCard(uiState, spec)
                FilterRow(
                    state = uiState,
                    selectedFilter = uiState.selectedFilter,
                    spec = spec,
                    onFilterSelected = onFilterSelected,
                )
            }

            // The panel appears only while the state holds a pending intent. Its edit action
            // reuses the left-swipe path and its completion action reuses the right-swipe path.
            uiState.pendingIntent?.let { intent ->
                item(key = "intent") {
                    ReminderIntentPanel(
                        intent = intent,
                        onEdit = onSwipeLeft,
                        onComplete = onSwipeRight,
                    )
                }
            }

            // The empty card appears when the current filter leaves nothing visible. That can
            // happen even when the total count is non-zero.
            if (uiState.visibleReminders.isEmpty()) {
                item(key = "empty") { EmptyState(spec) }
            } else {
                // Keying rows by occurrenceId keeps each row's composition and swipe state
                // attached to its reminder when the list is filtered or reordered.
                items(
                    uiState.visibleReminders,
                    key = { reminder -> reminder.occurrenceId },
                ) { reminder ->
                    ReminderRow(
                        reminder,
                        spec,
                        onReminderTap,
                        onSwipeLeft,
                        onSwipeRight,
                    )
                }
            }
        }
    }
}

/**
 * Confirmation card for a pending intent. It shows a title and subtitle chosen by the intent type,
 * and two equal-width buttons that both act on the intent's occurrence id.
 */
@Composable
private fun ReminderIntentPanel(
    intent: AllReminderIntent,
    onEdit: (Long) -> Unit,
    onComplete: (Long) -> Unit,
) {
    // The when expression has no else branch, so adding a new AllReminderIntent subtype stops
    // compilation here and in the two button branches below until each one is handled.
    val (occurrenceId, title, subtitle) = when (intent) {
        is AllReminderIntent.Execute -> Triple(
            intent.occurrenceId,
            "单击执行/查看",
            "现在去做，或直接标记已完成。",
        )
        is AllReminderIntent.Edit -> Triple(
            intent.occurrenceId,
            "左滑修改",
            "进入提醒修改流程前，可先确认这条提醒。",
        )
    }

    InfoCard {
        Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
        Spacer(Modifier.height(5.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = {
                    when (intent) {
                        is AllReminderIntent.Execute -> Unit
                        is AllReminderIntent.Edit -> onEdit(occurrenceId)
                    }
                },
                shape = RoundedCornerShape(10.dp),
            ) {
                // The outlined button's label is chosen by the intent type in the same way as the
                // title and subtitle above.
                Text(
                    when (intent) {
                        is AllReminderIntent.Execute -> "去执行"
                        is AllReminderIntent.Edit -> "去修改"
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The click handler comes from AllRemindersPanelComplete, built from onComplete and
            // the occurrence id taken from the intent.
            Button(
                modifier = Modifier.weight(1f),
                onClick = AllRemindersPanelComplete(onComplete, occurrenceId),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = HealthyGreen),
            ) {
                Text("已完成", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The subtitle shows the total, upcoming and in-progress counts. The done count is shown
 * separately in the green badge on the right.
 */
@Composable
private fun SummaryCard(state: AllRemindersUiState, spec: AllRemindersScreenSpec) {
    InfoCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(spec.summaryTitle, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                Spacer(Modifier.height(5.dp))
                Text(
                    "${state.totalCount} 条 · ${state.upcomingCount} 未完成 · ${state.inProgressCount} 进行中",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Badge("${state.doneCount} 已完成", HealthyGreen.copy(alpha = 0.12f), HealthyGreen)
        }
    }
}

/**
 * The filter bar has one equal-weight cell per AllReminderFilter entry, in declaration order. With
 * zero spacing and square corners, the cells form one continuous bar. The selected cell has a
 * white background and bold orange text, while the others are grey.
 */
@Composable
private fun FilterRow(
    state: AllRemindersUiState,
    selectedFilter: AllReminderFilter,
    spec: AllRemindersScreenSpec,
    onFilterSelected: (AllReminderFilter) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        AllReminderFilter.entries.forEach { filter ->
            val isSelected = selectedFilter == filter
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(0.dp),
                color = if (isSelected) Color.White else Color(0xFFF8F9FA),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clickable(onClick = AllRemindersFilterTap(onFilterSelected, filter)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        filterLabel(filter, state, spec),
                        color = if (isSelected) UrgentOrange else Color(0xFF777777),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyState(spec: AllRemindersScreenSpec) {
    InfoCard {
        Text(spec.emptyTitle, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            spec.emptySubtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

/**
 * Wraps the card in ReminderSwipeSurface, which reports taps and both swipe directions with this
 * item's occurrenceId.
 */
@Composable
private fun ReminderRow(
    item: AllReminderUiItem,
    spec: AllRemindersScreenSpec,
    onReminderTap: (Long) -> Unit,
    onSwipeLeft: (Long) -> Unit,
    onSwipeRight: (Long) -> Unit,
) {
    // Two separate colours are used: the level colour tints the advance text and level badge, and
    // the status colour fills the dot.
    val levelColor = item.level.color()
    val statusColor = item.status.color()
    ReminderSwipeSurface(
        occurrenceId = item.occurrenceId,
        onTap = onReminderTap,
        onSwipeLeft = onSwipeLeft,
        onSwipeRight = onSwipeRight,
    ) {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The fixed 96dp height, together with single-line, non-wrapping texts, keeps every
            // row the same height whatever the length of the title.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusDot(statusColor)
                Spacer(Modifier.width(10.dp))
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(96.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                item.title,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "${item.timeRange} · ${item.cycle}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                            Spacer(Modifier.height(6.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "提前 ${item.advanceText}",
                                    color = levelColor,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                )
                                // The spec must contain a label for every ReminderLevel. A missing
                                // entry throws IllegalStateException while the row is being
                                // composed.
                                val levelLabel = spec.levelLabels[item.level]
                                    ?: error("Missing level label for ${item.level}")
                                Badge(levelLabel, levelColor.copy(alpha = 0.12f), levelColor)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusDot(color: Color) {
    // The 99dp corner radius is larger than half of the 12dp side, so the dot is drawn as a full
    // circle.
    Surface(
        modifier = Modifier
            .width(12.dp)
            .height(12.dp),
        shape = RoundedCornerShape(99.dp),
        color = color,
        content = {},
    )
}

/**
 * Pill-shaped label shared by the summary and the rows. Callers pass a faint background, usually
 * the text colour at 12% alpha, and the full colour for the text.
 */
@Composable
private fun Badge(text: String, background: Color, color: Color) {
    Surface(shape = RoundedCornerShape(8.dp), color = background) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = color,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Common card frame for the loading, summary, empty and intent blocks, so they all have the same
 * shape, surface colour and 14dp padding.
 */
@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp)) { content() }
    }
}

/**
 * Combines the spec label with the count for that filter. For example, if the label for UPCOMING
 * is "Soon" and upcomingCount is 3, the result is "Soon(3)".
 */
private fun filterLabel(
    filter: AllReminderFilter,
    uiState: AllRemindersUiState,
    spec: AllRemindersScreenSpec,
): String {
    val count = when (filter) {
        AllReminderFilter.ALL -> uiState.totalCount
        AllReminderFilter.UPCOMING -> uiState.upcomingCount
        AllReminderFilter.IN_PROGRESS -> uiState.inProgressCount
        AllReminderFilter.DONE -> uiState.doneCount
    }
    // getValue throws NoSuchElementException when the spec has no label for a filter, so
    // filterLabels must cover every entry.
    val label = spec.filterLabels.getValue(filter)
    return "$label($count)"
}

/**
 * The level colour runs from green for WEAK through yellow for MEDIUM to orange for STRONG.
 */
private fun ReminderLevel.color(): Color = when (this) {
    ReminderLevel.WEAK -> HealthyGreen
    ReminderLevel.MEDIUM -> WarmYellow
    ReminderLevel.STRONG -> UrgentOrange
}

/**
 * CANCELED is the only status that uses a colour outside the shared palette, a neutral grey.
 */
private fun ReminderStatus.color(): Color = when (this) {
    ReminderStatus.UPCOMING -> WarmYellow
    ReminderStatus.IN_PROGRESS -> UrgentOrange
    ReminderStatus.DONE -> HealthyGreen
    ReminderStatus.CANCELED -> Color(0xFF7B8494)
}

/**
 * A new formatter is created on every call instead of sharing one SimpleDateFormat instance. The
 * output uses the device's default time zone and locale, omits the year, and zero-pads each field
 * to two digits.
 */
private fun formatDateTime(millis: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

private val AllReminderUiItem.title: String get() = content
/**
 * timeRange formats only triggerAtMillis, so a single instant is what appears before the separator
 * in each row.
 */
private val AllReminderUiItem.timeRange: String get() = formatDateTime(triggerAtMillis)
/**
 * For repeating reminders, the text shows progress as elapsed over total. For example,
 * elapsedCount 2 and totalOccurrences 5 produce "2/5" after the prefix. Non-repeating reminders
 * get a fixed label.
 */
private val AllReminderUiItem.cycle: String get() = if (isRepeat) "重复 $elapsedCount/$totalOccurrences" else "单次"

// The first pre-alert (the banner) comes this long before the due time.
private val AllReminderUiItem.advanceText: String
    get() = "${-ReminderEscalationPolicy.scheduledSteps().minOf { it.offsetFromDueMillis } / 60_000L}分钟"

/**
 * Shared palette. Orange marks STRONG, IN_PROGRESS and the selected filter. Green marks WEAK,
 * DONE, the done badge and the complete button. Yellow marks MEDIUM and UPCOMING.
 */
private val UrgentOrange = Color(0xFFFF6A00)
private val HealthyGreen = Color(0xFF229747)
private val WarmYellow = Color(0xFFF2A900)
