/*
 * Shows today's reminders with Compose. The first overload builds a view model once per
 * application context, over the database repository and completion actions that use the alarm
 * scheduler and call onOpenEncourage. It then collects the model's uiState and hands it, with the
 * default spec, to the stateless overload. That overload shows one of three states: loading,
 * empty, or a list made of a strong-level summary, the next reminder, one swipeable row per
 * reminder and, when a pending intent exists, an action panel. Every user action passes an
 * occurrence id back to a model callback, and a shared palette colors levels and statuses.
 */
package com.prironia.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.ui.RepositoryReminderCompletionActions
import com.prironia.app.ui.ReminderSwipeSurface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The same orange marks both the STRONG level and the IN_PROGRESS status, and the summary banner
 * uses it as well, so changing it recolors all three.
 */
private val UrgentOrange = Color(0xFFFF6A00)
private val HealthyGreen = Color(0xFF229747)
private val WarmYellow = Color(0xFFF2A900)

@Composable
fun TodayReminderScreen(
    onOpenEncourage: () -> Unit = {},
    onOpenEdit: (Long) -> Unit = {}
) {
    // The application context gives remember a key that stays the same across recompositions, and
    // the repository and scheduler receive no activity reference.
    val context = LocalContext.current.applicationContext
    // The model is built only when the key changes, so onOpenEncourage is captured once; a
    // different lambda passed on a later recomposition is not seen until the context key changes.
    val model = remember(context) {
        val repository = PrironiaDatabaseProvider.repository(context)
        TodayReminderViewModel(
            source = repository,
            gestureActions = RepositoryReminderCompletionActions(
                repository = repository,
                scheduler = AlarmReminderActionScheduler(context),
                onCompleted = onOpenEncourage
            )
        )
    }
    TodayReminderScreen(
        uiState = model.uiState.collectAsState().value,
        spec = TodayReminderScreenSpec.default(),
        onReminderTap = model::onReminderTap,
        onSwipeLeft = { id ->
            model.onSwipeLeft(id)
            onOpenEdit(id)
        },
        onSwipeRight = model::onSwipeRight,
        onStartNow = model::onStartNow
    )
}

@Composable
fun TodayReminderScreen(
    uiState: TodayReminderUiState,
    spec: TodayReminderScreenSpec,
    onReminderTap: (Long) -> Unit = {},
    onSwipeLeft: (Long) -> Unit = {},
    onSwipeRight: (Long) -> Unit = {},
    onStartNow: (Long) -> Unit = {}
) {
    // Loading is checked first, so while isLoading is true even a non-empty reminder list stays
    // hidden behind the loading card.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (uiState.isLoading) {
            LoadingCard(text = spec.loadingText)
        } else if (uiState.reminders.isEmpty()) {
            EmptyState(spec)
        } else {
            StrongSummary(uiState.strongCount, spec)
            SectionLabel(spec.nextSectionLabel)
            // When there is no next reminder, a plain label with spec.noUpcomingTitle takes the
            // card's place, so the section never renders empty.
            uiState.nextReminder?.let { NextReminderCard(it, spec) } ?: SectionLabel(spec.noUpcomingTitle)
            // The header shows the full list size, so three reminders give a count of 3, whatever
            // their statuses.
            SectionLabel("📋 今日待办(${uiState.reminders.size}条)")
            // Rows are emitted in list order inside a plain Column, with no keys and no lazy
            // loading, so every reminder is composed.
            uiState.reminders.forEach { reminder ->
                ReminderRow(
                    reminder = reminder,
                    spec = spec,
                    onReminderTap = onReminderTap,
                    onSwipeLeft = onSwipeLeft,
                    onSwipeRight = onSwipeRight
                )
            }
            // The panel appears only in the list state and below the rows. Its edit action reuses
            // onSwipeLeft, so in the stateful path it also opens the edit screen, and its complete
            // action reuses onSwipeRight.
            uiState.pendingIntent?.let { intent ->
                TodayReminderIntentPanel(
                    intent = intent,
                    onEdit = onSwipeLeft,
                    onStart = onStartNow,
                    onComplete = onSwipeRight
                )
            }
        }
    }
}

/**
 * The intent type decides the title, the hint and what the outlined button does. The filled button
 * completes the occurrence for either type.
 */
@Composable
private fun TodayReminderIntentPanel(
    intent: TodayReminderIntent,
    onEdit: (Long) -> Unit,
    onStart: (Long) -> Unit,
    onComplete: (Long) -> Unit
) {
    // This when is an expression with no else branch, so it compiles only because Execute and Edit
    // cover every TodayReminderIntent. Adding a subtype needs a branch here.
    val occurrenceId = when (intent) {
        is TodayReminderIntent.Execute -> intent.occurrenceId
        is TodayReminderIntent.Edit -> intent.occurrenceId
    }
    InfoCard {
        Text(
            text = if (intent is TodayReminderIntent.Edit) "左滑修改" else "单击执行/查看",
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (intent is TodayReminderIntent.Edit) "进入提醒修改流程。" else "现在去做，完成后确认。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Edit intents call onEdit, and any other intent calls onStart, each with the same id
            // that the complete button uses.
            OutlinedButton(
                onClick = {
                    if (intent is TodayReminderIntent.Edit) onEdit(occurrenceId) else onStart(occurrenceId)
                },
                modifier = Modifier.weight(1f)
            ) {
                Text(if (intent is TodayReminderIntent.Edit) "进入修改" else "现在去做")
            }
            Button(
                onClick = { onComplete(occurrenceId) },
                modifier = Modifier.weight(1f)
            ) {
                Text("我已完成")
            }
        }
    }
}

@Composable
private fun LoadingCard(text: String) {
    InfoCard {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun EmptyState(spec: TodayReminderScreenSpec) {
    InfoCard {
        Text(
            text = spec.emptyTitle,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = spec.emptySubtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun StrongSummary(strongCount: Int, spec: TodayReminderScreenSpec) {
    // A count of zero or less renders nothing at all, not an empty banner.
    if (strongCount <= 0) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = UrgentOrange.copy(alpha = 0.1f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(UrgentOrange)
            Spacer(Modifier.width(10.dp))
            // String.format uses the default locale, and the spec format must take one integer
            // argument. With a count of 2, the 2 is placed into strongSummaryFormat.
            Text(
                text = String.format(spec.strongSummaryFormat, strongCount),
                color = UrgentOrange,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun NextReminderCard(reminder: TodayReminderUiItem, spec: TodayReminderScreenSpec) {
    // The level color fills the card. The badge inverts it, with a white background and
    // level-colored text, so it stays readable on the colored card.
    val color = reminder.level.color()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = color)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = reminder.content,
                        fontSize = 24.sp,
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = formatTime(reminder.triggerAtMillis),
                        color = Color.White.copy(alpha = 0.88f),
                        fontWeight = FontWeight.Bold
                    )
                }
                // getValue throws NoSuchElementException when spec.levelLabels has no entry for
                // the level, so the spec must map every ReminderLevel.
                Badge(
                    text = spec.levelLabels.getValue(reminder.level),
                    background = Color.White,
                    color = color
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "系统会按计划触发，直到你确认处理。",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun ReminderRow(
    reminder: TodayReminderUiItem,
    spec: TodayReminderScreenSpec,
    onReminderTap: (Long) -> Unit,
    onSwipeLeft: (Long) -> Unit,
    onSwipeRight: (Long) -> Unit
) {
    val statusColor = reminder.status.color()
    // The swipe surface reports tap and both swipes with this row's occurrenceId. The card inside
    // only draws the row.
    ReminderSwipeSurface(
        occurrenceId = reminder.occurrenceId,
        onTap = onReminderTap,
        onSwipeLeft = onSwipeLeft,
        onSwipeRight = onSwipeRight
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatusDot(statusColor)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The time, two spaces and the content share one unwrapped line, so long
                    // content is ellipsized instead of pushing the badge away.
                    Text(
                        text = "${formatTime(reminder.triggerAtMillis)}  ${reminder.content}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = spec.levelLabels.getValue(reminder.level),
                        color = reminder.level.color(),
                        fontSize = 11.sp
                    )
                }
                // Like the level labels, spec.statusLabels must contain every ReminderStatus, or
                // getValue throws.
                Badge(
                    text = spec.statusLabels.getValue(reminder.status),
                    background = statusColor.copy(alpha = 0.14f),
                    color = statusColor
                )
            }
        }
    }
}

@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            content()
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun StatusDot(color: Color) {
    // A 99.dp corner radius on a 12dp square clamps to half the side, which makes the dot a
    // circle.
    Surface(modifier = Modifier.width(12.dp).height(12.dp), shape = RoundedCornerShape(99.dp), color = color) {}
}

@Composable
private fun Badge(text: String, background: Color, color: Color) {
    Surface(shape = RoundedCornerShape(8.dp), color = background) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The when is exhaustive with no else branch, so a new ReminderLevel value will not compile until
 * it gets a color here.
 */
private fun ReminderLevel.color(): Color = when (this) {
    ReminderLevel.WEAK    -> HealthyGreen
    ReminderLevel.MEDIUM  -> WarmYellow
    ReminderLevel.STRONG  -> UrgentOrange
}

/**
 * CANCELED gets a gray that is not in the shared palette. The other three statuses reuse the level
 * colors.
 */
private fun ReminderStatus.color(): Color = when (this) {
    ReminderStatus.UPCOMING   -> WarmYellow
    ReminderStatus.IN_PROGRESS -> UrgentOrange
    ReminderStatus.DONE       -> HealthyGreen
    ReminderStatus.CANCELED   -> Color(0xFF7B8494)
}

/**
 * Formats as 24-hour HH:mm in the default time zone, so a trigger at 9:05 local time shows as
 * "09:05". A new SimpleDateFormat per call means no instance of that non-thread-safe class is
 * shared.
 */
private fun formatTime(millis: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
