/*
 * Turns repository items into the home screen state and draws it, along with the page shown after
 * a task is completed. homeScreenStateOf keeps the upcoming occurrences, sorts them by trigger
 * time and marks any that are already past as overdue. It also picks the next reminder and decides
 * whether overdue rows fold. HomeScreen reads that state together with expandOverdue, a flag the
 * caller owns, which the fold button toggles and visibleRows reads. Taps and swipes are reported
 * back by occurrence id.
 */
package com.prironia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.ui.create.CreateReminderScreenSpec
import com.prironia.app.ui.legacyparity.LegacyRoutes
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The upcoming occurrences, earliest first; those already past are overdue and folded to one row
 * when there are several.
 */
internal fun homeScreenStateOf(items: List<ReminderRepositoryItem>, nowMillis: Long): HomeScreenState {
    // Only UPCOMING occurrences are kept, and the ascending sort puts past, overdue ones ahead of
    // future ones.
    val rows = items
        .filter { it.occurrence.status == ReminderStatus.UPCOMING }
        .sortedBy { it.occurrence.triggerAtMillis }
        .map { item ->
            val triggerAtMillis = item.occurrence.triggerAtMillis
            // The comparison is strict: with nowMillis 1000, a trigger at 1000 is not overdue and
            // one at 999 is.
            val overdue = triggerAtMillis < nowMillis
            HomeReminderUiItem(
                title = item.reminder.content,
                time = homeTimeLabel(triggerAtMillis, nowMillis),
                level = levelLabel(item.reminder.level),
                color = levelColor(item.reminder.level),
                mark = if (overdue) "已逾期" else "",
                isOverdue = overdue,
                triggerAtMillis = triggerAtMillis,
                occurrenceId = item.occurrence.id,
            )
        }
    // Example: overdue at 9:00 and 10:00 and upcoming at 14:00 gives overdueCount 2, folding on,
    // and 14:00 as the next reminder.
    val overdueCount = rows.count { it.isOverdue }
    return HomeScreenState(
        totalCount = rows.size,
        rows = rows,
        nextReminder = rows.firstOrNull { !it.isOverdue } ?: rows.firstOrNull(),
        overdueCount = overdueCount,
        shouldFoldOverdue = overdueCount > 1,
    )
}

/**
 * Both calendars and the formatter use the default time zone, so "same day" means the same year
 * and day of year on the device's clock.
 */
private fun homeTimeLabel(triggerAtMillis: Long, nowMillis: Long): String {
    val day = Calendar.getInstance().apply { timeInMillis = triggerAtMillis }
    val today = Calendar.getInstance().apply { timeInMillis = nowMillis }
    val sameDay = day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    // Only a trigger on the same calendar day as nowMillis gets the short pattern; anything else,
    // including late yesterday, shows month and day.
    val pattern = if (sameDay) "今天 HH:mm" else "M月d日 HH:mm"
    return SimpleDateFormat(pattern, Locale.CHINA).format(Date(triggerAtMillis))
}

/**
 * The when covers every ReminderLevel, so adding a level fails to compile until it has a label
 * here.
 */
internal fun levelLabel(level: ReminderLevel): String = when (level) {
    ReminderLevel.STRONG -> "强提醒"
    ReminderLevel.MEDIUM -> "中提醒"
    ReminderLevel.WEAK -> "弱提醒"
}

private fun levelColor(level: ReminderLevel): Color = when (level) {
    ReminderLevel.STRONG -> AlertRed
    ReminderLevel.MEDIUM -> UrgentOrange
    ReminderLevel.WEAK -> HealthyGreen
}

@Composable
internal fun HomeScreen(
    state: HomeScreenState,
    expandOverdue: MutableState<Boolean>,
    onSeeAll: () -> Unit,
    onSeeAllFooter: () -> Unit,
    onTap: (Long) -> Unit,
    onSwipeLeft: (Long) -> Unit,
    onSwipeRight: (Long) -> Unit,
    onCreate: () -> Unit,
    onExample: (String) -> Unit,
    onStartNow: (Long) -> Unit,
) {
    // Built on every recomposition; only exampleText and exampleButtonLabel are read from it.
    val spec = CreateReminderScreenSpec.default()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(LegacyRoutes.Home.title, fontSize = legacySp(24), fontWeight = FontWeight.ExtraBold)
        // The card only shows when there is at least one row, since nextReminder is null
        // otherwise.
        state.nextReminder?.let { next ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text("下一条提醒", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
                    Text(next.title, fontSize = legacySp(20), fontWeight = FontWeight.ExtraBold)
                    Text("${next.time} · ${next.level}", color = next.color, fontSize = legacySp(12))
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { onStartNow(next.occurrenceId) }) { Text("现在去做", fontWeight = FontWeight.Bold) }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // totalCount counts every upcoming row, overdue ones included.
            Text("待办 ${state.totalCount} 条", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(onClick = onSeeAll) { Text("查看全部") }
        }
        if (state.shouldFoldOverdue) {
            TextButton(onClick = { expandOverdue.value = !expandOverdue.value }) {
                // The count shown is overdueCount minus one, so three overdue reminders offer two
                // more.
                Text(if (expandOverdue.value) "收起逾期提醒" else "还有 ${state.overdueCount - 1} 条逾期提醒，展开", color = AlertRed)
            }
        }
        if (state.rows.isEmpty()) {
            Text("还没有待办提醒", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each row is wrapped in a swipe surface that reports its occurrenceId to the tap and
        // swipe callbacks.
        state.visibleRows(expandOverdue.value).forEach { row ->
            ReminderSwipeSurface(
                occurrenceId = row.occurrenceId,
                onTap = onTap,
                onSwipeLeft = onSwipeLeft,
                onSwipeRight = onSwipeRight,
            ) { HomeReminderRow(row) }
        }
        // The footer link only shows when there are rows, so an empty list shows just the empty
        // message.
        if (state.rows.isNotEmpty()) {
            TextButton(onClick = onSeeAllFooter) { Text("查看所有提醒 →") }
        }
        Button(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("+ 创建提醒", fontWeight = FontWeight.Bold) }
        OutlinedButton(onClick = { onExample(spec.exampleText) }, modifier = Modifier.fillMaxWidth()) {
            Text(spec.exampleButtonLabel)
        }
    }
}

@Composable
private fun HomeReminderRow(row: HomeReminderUiItem) {
    Surface(color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 10dp dot in the level colour chosen by levelColor.
            Box(Modifier.size(10.dp).background(row.color, CircleShape))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(row.title, fontWeight = FontWeight.Bold)
                Text("${row.time} · ${row.level}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
            }
            // mark is only set for overdue rows, so only those show it.
            if (row.mark.isNotBlank()) Text(row.mark, color = AlertRed, fontSize = legacySp(12))
        }
    }
}

@Composable
internal fun EncourageScreen(lastCompletedContent: String, onBackHome: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("太棒了！", fontSize = legacySp(24), fontWeight = FontWeight.ExtraBold, color = HealthyGreen)
        // The completed content is inserted as given, so empty content shows empty brackets.
        Text("「$lastCompletedContent」已完成", fontSize = legacySp(18), fontWeight = FontWeight.Bold)
        Text("每完成一件小事，都离安心更近一步。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        Button(onClick = onBackHome, colors = ButtonDefaults.buttonColors(containerColor = HealthyGreen)) {
            EncourageBackHomeButtonLabel()
        }
    }
}
