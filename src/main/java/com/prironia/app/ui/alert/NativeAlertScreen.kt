/*
 * Draws a full-screen alert for one active reminder and reports the user's choices back through
 * callbacks; it does not act on the reminder itself. The screen keeps only local state: the three
 * snooze picker values, saved with rememberSaveable, and a clock value refreshed every second so
 * the overdue text keeps moving. The pickers feed a SnoozeDuration whose total minutes go to
 * onSnooze. Each plate steps through a fixed range and wraps around through
 * numberPlatePickerSelectOffset. The scheduled time and the overdue duration appear only when a
 * positive scheduledAtMillis is given, and alertOverdueText turns the elapsed milliseconds into
 * hour and minute text.
 */
package com.prironia.app.ui.alert

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prironia.app.alert.ActiveReminder
import com.prironia.app.alert.ActiveReminderMode
import com.prironia.app.core.model.ReminderLevel
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * Ringing, mode and level all come from reminder, so the caller must pass a new ActiveReminder for
 * the stop-ringing button and the captions to change. scheduledAtMillis defaults to 0, which hides
 * the scheduled-time text and the overdue line.
 */
@Composable
fun NativeAlertScreen(
    reminder: ActiveReminder,
    scheduledAtMillis: Long = 0L,
    onBackHome: () -> Unit,
    onStartNow: () -> Unit,
    onStopRinging: () -> Unit,
    onSnooze: (Int) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit
) {
    // This when is used as an expression, so it must cover every ReminderLevel; a new level will
    // not compile until it gets a color here. The chosen color is also the content color of the
    // start-now button at the bottom.
    val background = when (reminder.level) {
        ReminderLevel.STRONG -> Color(0xFFD9232A)
        ReminderLevel.MEDIUM -> Color(0xFFF26A21)
        ReminderLevel.WEAK -> Color(0xFF2F9E5B)
    }
    val foreground = Color.White
    val muted = Color.White.copy(alpha = .78f)
    // Each part is saved on its own so the chosen snooze survives configuration changes; all three
    // start from SnoozeDuration.default().
    var snoozeDays by rememberSaveable { mutableStateOf(defaultSnoozeDays()) }
    var snoozeHours by rememberSaveable { mutableStateOf(defaultSnoozeHours()) }
    var snoozeMinutes by rememberSaveable { mutableStateOf(defaultSnoozeMinutes()) }
    // Rebuilt on every recomposition from the three saved parts, so the snooze button's label,
    // enabled state and reported minutes follow the plates.
    val snoozeDuration = SnoozeDuration(snoozeDays, snoozeHours, snoozeMinutes)
    // Seeded with the current time so the first frame already has a value before the ticking
    // effect below runs.
    var nowMillis by rememberSaveable { mutableStateOf(System.currentTimeMillis()) }
    // A zero or negative schedule means there is no planned time. The empty label then suppresses
    // both the time inside the headline and the overdue caption.
    val scheduledTimeLabel = if (scheduledAtMillis <= 0L) {
        ""
    } else {
        // Formats hours and minutes on a 24-hour clock in the default time zone.
        SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(scheduledAtMillis))
    }
    // With no schedule the difference is the whole epoch time, but the result is only shown inside
    // the non-blank scheduledTimeLabel check below.
    val overdueLabel = alertOverdueText(nowMillis - scheduledAtMillis)
    // Keyed on scheduledAtMillis, so a new schedule restarts the loop; the loop ends only when the
    // effect is cancelled by leaving composition. Each write to nowMillis recomposes the screen
    // and recomputes overdueLabel, so the overdue minutes advance within about a second of each
    // boundary.
    LaunchedEffect(scheduledAtMillis) {
        while (true) {
            nowMillis = System.currentTimeMillis()
            delay(1_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
        ) {
            IconButton(
                onClick = onBackHome,
                modifier = Modifier.align(Alignment.CenterStart)
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "返回首页",
                    tint = foreground
                )
            }
        }

        Box(
            modifier = Modifier
                .size(72.dp)
                .background(Color.White.copy(alpha = .18f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.NotificationsActive,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = foreground
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            if (reminder.mode == ActiveReminderMode.ACTION) "处理提醒" else "提醒到了",
            color = muted,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // With a scheduled time, the time in parentheses is appended to the content. Capping at
        // three lines with an ellipsis keeps long content from growing the headline further.
        Text(
            if (scheduledTimeLabel.isBlank()) reminder.content else "${reminder.content} (${scheduledTimeLabel}) 提醒",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = foreground,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 36.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        // Order matters: ACTION mode is checked before ringing, so an action reminder shows its
        // own caption even while ringing is true.
        Text(
            when {
                reminder.mode == ActiveReminderMode.ACTION -> "选择下一步，不响铃、不播报"
                reminder.ringing -> "时间到了，请处理这件事"
                else -> "响铃已停止，提醒仍保留在这里"
            },
            color = muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        if (scheduledTimeLabel.isNotBlank()) {
            Text(
                buildString {
                    append("原计划 $scheduledTimeLabel")
                    // The overdue suffix is added only when alertOverdueText returned text, that
                    // is once now is past the planned time; before that only the planned time
                    // shows.
                    if (overdueLabel.isNotBlank()) append(" · 已逾期$overdueLabel")
                },
                modifier = Modifier.padding(top = 4.dp),
                color = foreground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(12.dp))
        // Disabled when not ringing, with a dimmer disabled content color. The label below checks
        // ringing first, then mode, to say why the button is inactive.
        OutlinedButton(
            onClick = onStopRinging,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = reminder.ringing,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = foreground,
                disabledContentColor = foreground.copy(alpha = .62f)
            ),
            border = ButtonDefaults.outlinedButtonBorder.copy(
                brush = SolidColor(Color.White.copy(alpha = .55f))
            )
        ) {
            Icon(Icons.Rounded.PauseCircle, contentDescription = null)
            Text(
                if (reminder.ringing) "先停止响铃" else if (reminder.mode == ActiveReminderMode.ACTION) "当前未响铃" else "响铃已停止",
                modifier = Modifier.padding(start = 6.dp),
                fontWeight = FontWeight.Bold
            )
            // Button content is laid out as a row, so this weighted spacer pushes the trailing
            // note to the far end.
            Spacer(Modifier.weight(1f))
            Text("提醒保留", fontSize = 12.sp)
        }

        Spacer(Modifier.height(10.dp))
        // The plates keep no state; each change callback writes straight into the saved snooze
        // parts above.
        SnoozeNumberPlates(
            days = snoozeDays,
            hours = snoozeHours,
            minutes = snoozeMinutes,
            onDaysChanged = { snoozeDays = it },
            onHoursChanged = { snoozeHours = it },
            onMinutesChanged = { snoozeMinutes = it }
        )

        Spacer(Modifier.height(8.dp))
        // Enabled only when SnoozeDuration reports isValid. onSnooze receives the totalMinutes
        // built from the plate values at the time of the click.
        OutlinedButton(
            onClick = { onSnooze(snoozeDuration.totalMinutes) },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = snoozeDuration.isValid,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = foreground
            ),
            border = ButtonDefaults.outlinedButtonBorder.copy(
                brush = SolidColor(Color.White.copy(alpha = .55f))
            )
        ) {
            Icon(Icons.Rounded.Schedule, contentDescription = null)
            Text("推迟 ${snoozeDuration.displayLabel}", modifier = Modifier.padding(start = 6.dp), fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(8.dp))
        // Each AlertBottomAction takes weight 1 in this row, so the two actions split the width
        // equally after the 8 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            AlertBottomAction(
                icon = { Icon(Icons.Rounded.Close, contentDescription = null) },
                label = "放弃这件事",
                onClick = onCancel,
                containerColor = Color(0xFFB71C24)
            )
            AlertBottomAction(
                icon = { Icon(Icons.Rounded.Check, contentDescription = null) },
                label = "已完成",
                onClick = onDone,
                containerColor = Color.White.copy(alpha = .18f)
            )
        }
        Spacer(Modifier.height(10.dp))
        // Inverts the screen colors: a white container with the level color as the content color.
        Button(
            onClick = onStartNow,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = background
            )
        ) {
            NativeAlertStartNowButtonContent()
        }

    }
}

/**
 * Lays out three equal-width pickers with fixed ranges: days 0 to 365, hours 0 to 23, minutes 0 to
 * 59. Values pass through unchanged, and wrapping happens only when a step crosses an end.
 */
@Composable
private fun SnoozeNumberPlates(
    days: Int,
    hours: Int,
    minutes: Int,
    onDaysChanged: (Int) -> Unit,
    onHoursChanged: (Int) -> Unit,
    onMinutesChanged: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        NumberPlatePicker(
            value = days,
            minValue = 0,
            maxValue = 365,
            label = "天",
            onValueChanged = onDaysChanged
        )
        NumberPlatePicker(
            value = hours,
            minValue = 0,
            maxValue = 23,
            label = "小时",
            onValueChanged = onHoursChanged
        )
        NumberPlatePicker(
            value = minutes,
            minValue = 0,
            maxValue = 59,
            label = "分钟",
            onValueChanged = onMinutesChanged
        )
    }
}

/**
 * The RowScope receiver lets the column take weight(1f), so each plate gets an equal share of the
 * parent row. The minus and plus areas are clickable boxes that call numberPlatePickerSelectOffset
 * with delta -1 or 1. The picker shows whatever value it is given and keeps no state of its own.
 */
@Composable
private fun RowScope.NumberPlatePicker(
    value: Int,
    minValue: Int,
    maxValue: Int,
    label: String,
    onValueChanged: (Int) -> Unit
) {
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(3.dp))
        // The outer box is 4 dp taller than the 82 dp surface and aligns it to the top, which
        // leaves a darker 4 dp strip visible below the white plate.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp + 4.dp)
                .background(Color.Black.copy(alpha = .16f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(82.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color.White.copy(alpha = .78f)),
                shadowElevation = 5.dp
            ) {
                // Weights 0.29, 0.42 and 0.29 add up to 1, giving the number a wider centre cell
                // between two equal tap targets.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .weight(.29f)
                            .fillMaxHeight()
                            .clickable {
                                numberPlatePickerSelectOffset(
                                    value = value,
                                    onValueChanged = onValueChanged,
                                    minValue = minValue,
                                    maxValue = maxValue,
                                    delta = -1
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Rounded.Remove,
                            contentDescription = "减少$label",
                            tint = Color(0xFF6D737C),
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(.42f)
                            .fillMaxHeight()
                            .background(Color(0xFFF4F5F7)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Pads to at least two digits, so 5 shows as 05; three-digit day counts
                        // such as 365 show in full.
                        Text(
                            String.format("%02d", value),
                            color = Color(0xFF17191D),
                            fontSize = 26.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.sp,
                            lineHeight = 30.sp,
                            maxLines = 1
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(.29f)
                            .fillMaxHeight()
                            .clickable {
                                numberPlatePickerSelectOffset(
                                    value = value,
                                    onValueChanged = onValueChanged,
                                    minValue = minValue,
                                    maxValue = maxValue,
                                    delta = 1
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Rounded.Add,
                            contentDescription = "增加$label",
                            tint = Color(0xFF17191D),
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}

// The snooze plates start at SnoozeDuration.default().
private fun defaultSnoozeDays(): Int = SnoozeDuration.default().days

private fun defaultSnoozeHours(): Int = SnoozeDuration.default().hours

private fun defaultSnoozeMinutes(): Int = SnoozeDuration.default().minutes

// Steps the value and wraps around at both ends of the range.
internal fun numberPlatePickerSelectOffset(
    value: Int,
    onValueChanged: (Int) -> Unit,
    minValue: Int,
    maxValue: Int,
    delta: Int
) {
    // Worked example: minutes at 59 with delta 1 gives next 60, which is above maxValue 59, so 0
    // is reported. Hours at 0 with delta -1 gives -1, so 23 is reported. Only an overshoot past an
    // end is mapped to the opposite end.
    val next = value + delta
    // onValueChanged is called on every step, even when the result equals the old value.
    onValueChanged(
        when {
            next > maxValue -> minValue
            next < minValue -> maxValue
            else -> next
        }
    )
}

/**
 * Returns an empty string for zero or negative elapsed time, so callers can test isNotBlank to
 * hide the text.
 */
fun alertOverdueText(elapsedMillis: Long): String {
    if (elapsedMillis <= 0L) return ""
    // Whole minutes are truncated, and any positive time under a minute is raised to 1. For
    // example, 30_000 ms gives 0 minutes and is shown as 1分钟.
    val totalMinutes = (elapsedMillis / 60_000L).coerceAtLeast(1L)
    if (totalMinutes < 60L) return "${totalMinutes}分钟"
    // Example: 7_500_000 ms is 125 minutes, which gives 2 hours and 5 minutes, "2小时5分钟". 7_200_000
    // ms is exactly 120 minutes and drops the zero minutes, giving "2小时". Hours are never split
    // into days.
    val hours = totalMinutes / 60L
    val minutes = totalMinutes % 60L
    return if (minutes == 0L) "${hours}小时" else "${hours}小时${minutes}分钟"
}

/**
 * Shared style for the bottom pair. RowScope lets weight(1f) split the row evenly, and the 8 dp
 * horizontal content padding leaves more room for the icon and label inside a half-width button.
 */
@Composable
private fun RowScope.AlertBottomAction(
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    containerColor: Color
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .height(50.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White
        ),
        contentPadding = PaddingValues(horizontal = 8.dp)
    ) {
        // The icon slot renders first, then the label after a 4 dp gap.
        icon()
        Text(label, modifier = Modifier.padding(start = 4.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
