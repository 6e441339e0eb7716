/*
 * Lays out the create-or-edit reminder screen and routes typed text, recognized speech, the
 * example button and a manual date picker into CreateReminderViewModel. The view model's uiState
 * drives the preview card, the error text and the confirm button. NativeVoiceRecorder callbacks
 * write into local voice, level and text state, and a timed effect ends recording at the spec's
 * cap. When status becomes CREATED, the newest onDone runs. File-level helpers step picker fields
 * within calendar ranges and map a preview's repeat settings to chip positions.
 */
package com.prironia.app.ui.create

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.prironia.app.alert.AlarmReminderActionScheduler
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.NativeFamilyCenter
import com.prironia.app.nativeops.UserReminderPreferences
import com.prironia.app.ui.components.VoiceWaveform
import com.prironia.app.ui.legacyparity.LegacyCreateScreenSpec
import com.prironia.app.ui.legacyparity.LegacyTimePickerSpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * File-private colors for the record button, status label, confirm button and error text.
 */
private val UrgentOrange = Color(0xFFFF6A00)
private val AlertRed = Color(0xFFE5484D)

/** Level chips in the order of LegacyCreateScreenSpec.levelOptions (强/中/弱). */
private val LevelOrder = listOf(ReminderLevel.STRONG, ReminderLevel.MEDIUM, ReminderLevel.WEAK)

/**
 * Creates a reminder from typed or spoken text, or edits [editTarget]. [initialText] (e.g. the
 * example from home) is understood at once; [onDone] runs after the reminder is stored.
 */
@Composable
fun CreateReminderScreen(
    initialText: String = "",
    editTarget: ReminderEditTarget? = null,
    defaultLevel: ReminderLevel = UserReminderPreferences.readDefaultLevel(LocalContext.current),
    onDone: () -> Unit = {},
) {
    // Application context is what the view model's repository and scheduler, the recorder, the
    // permission check and the family load receive.
    val context = LocalContext.current.applicationContext
    // Both specs are built once and supply every label and limit on this screen.
    val spec = remember { CreateReminderScreenSpec.default() }
    val legacy = remember { LegacyCreateScreenSpec.default() }
    // Rebuilt whenever context, editTarget or initialText changes, which drops the earlier view
    // model's state. quietHours is read only here, so it stays fixed for the life of each view
    // model. For a new reminder, non-blank initialText is parsed at once through onTextChanged.
    val viewModel = remember(context, editTarget, initialText) {
        CreateReminderViewModel(
            parser = DefaultReminderCreationParser,
            semanticCorrectionParser = BackendSemanticReminderParser(),
            creator = CreateReminderCoordinator(
                repository = PrironiaDatabaseProvider.repository(context),
                parser = DefaultReminderCreationParser,
                scheduler = AlarmReminderActionScheduler(context),
                quietHours = UserReminderPreferences.readQuietHours(context),
            ),
            editTarget = editTarget,
            defaultLevel = defaultLevel,
        ).also { if (editTarget == null && initialText.isNotBlank()) it.onTextChanged(initialText) }
    }
    // The preview, error message, confirm button and picker visibility all read from this
    // snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The field keeps what was typed (spaces included); the view model gets every change.
    var text by remember(viewModel) { mutableStateOf(viewModel.uiState.value.inputText) }
    // Recording state lives here rather than in the view model; remember has no keys, so it
    // survives a view-model rebuild.
    var voice by remember { mutableStateOf(VoiceRecordingUiState.idle(spec)) }
    // Written only by onLevel, already clamped to 0..100.
    var voiceLevel by remember { mutableIntStateOf(0) }
    // Holds only SELF unless the sign-in effect below finds families.
    var assigneeOptions by remember { mutableStateOf(listOf(ReminderAssigneeOption.SELF)) }
    // Keyed on parsedReminder, so each new parse reopens the picker even after the user cancelled
    // it.
    var pickerOpen by remember(uiState.parsedReminder) { mutableStateOf(true) }
    // Lets the CREATED effect call the caller's latest lambda without restarting when onDone
    // changes.
    val latestOnDone by rememberUpdatedState(onDone)

    // One recorder per view model. The listener closes over voice, text and viewModel, and a new
    // view model brings a new recorder while DisposableEffect releases the old one.
    val recorder = remember(viewModel) {
        NativeVoiceRecorder(
            context,
            object : NativeVoiceRecorder.Listener {
                override fun onReady() {
                    // A ready signal after the user stopped keeps the stop's status.
                    if (voice.isRecording) voice = voice.recording(spec)
                }

                // Partial text replaces the field and goes to onSpeechPartial; only onFinal uses
                // onTextChanged.
                override fun onPartial(text: String) {
                    voice = voice.partial(text)
                    setText(text)
                    viewModel.onSpeechPartial(text)
                }

                // Example: a reported level of -5 becomes 0 and 140 becomes 100, the range
                // VoiceWaveform expects.
                override fun onLevel(level: Int) {
                    voiceLevel = level.coerceIn(0, 100)
                }

                // Copies only statusText, so isRecording and the rest of the voice state stay as
                // they were.
                override fun onStatus(message: String) {
                    voice = voice.copy(statusText = message)
                }

                // Final text takes the same onTextChanged path as typing, so the preview is parsed
                // from it.
                override fun onFinal(text: String) {
                    voice = voice.recognized(text)
                    setText(text)
                    viewModel.onTextChanged(text)
                }

                // The error message replaces the voice state through voice.error, shown as the
                // status line.
                override fun onError(message: String) {
                    voice = voice.error(message)
                }

                // Resets only while still recording, so a state already set by stopRecording or an
                // error is kept.
                override fun onStopped() {
                    if (voice.isRecording) voice = VoiceRecordingUiState.idle(spec)
                }

                // The callbacks' own text parameter shadows the outer state, so this setter is how
                // they write the field.
                private fun setText(value: String) {
                    text = value
                }
            },
        )
    }
    // Releases the recorder when the screen leaves composition or when a new view model replaces
    // it.
    DisposableEffect(recorder) {
        onDispose { recorder.release() }
    }

    // Order matters: the view model is told first, a new reminder's field is cleared (an edit
    // keeps its text), the UI shows recording, and only then does the engine start.
    fun startRecording() {
        viewModel.onVoiceCaptureStarted()
        if (editTarget == null) text = ""
        // "正在准备语音识别" until the engine is ready, then "正在听…".
        voice = VoiceRecordingUiState.idle(spec).copy(isRecording = true)
        recorder.start()
    }

    // The UI state changes before recorder.stop(), so a later onStopped checks isRecording against
    // the state stopped() produced.
    fun stopRecording() {
        voice = voice.stopped(spec)
        recorder.stop()
    }

    // Used only when the permission was not yet held; a grant starts recording, a denial shows an
    // error instead.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else voice = voice.error("需要麦克风权限才能语音输入")
    }

    // Recording stops by itself at the spec's cap (15 s).
    LaunchedEffect(voice.isRecording) {
        // Keyed on isRecording, so stopping early cancels the pending delay and a new recording
        // restarts the full maxRecordingSeconds × 1000 ms wait.
        if (voice.isRecording) {
            delay(spec.maxRecordingSeconds * 1000L)
            stopRecording()
        }
    }
    // Runs on each status change; a later return to CREATED would call onDone again.
    LaunchedEffect(uiState.status) {
        if (uiState.status == CreateReminderUiStatus.CREATED) latestOnDone()
    }
    // Family members can be picked once signed in; otherwise only oneself.
    LaunchedEffect(context) {
        // Signed out: no family request is made and only SELF stays available.
        if (NativeAuthSessionStore.current(context) == null) return@LaunchedEffect
        val result = NativeFamilyCenter.loadFamilies(context)
        // A failed load is silent and leaves the options at SELF only.
        if (!result.ok) return@LaunchedEffect
        // One option per member per family, labelled by nickname or, if blank, the family name. A
        // user in two families appears twice, with a different familyId each time.
        assigneeOptions = listOf(ReminderAssigneeOption.SELF) + result.families.flatMap { family ->
            family.members.map { member ->
                ReminderAssigneeOption(familyId = family.id, userId = member.userId, label = member.nickname.ifBlank { family.name })
            }
        }
    }

    // The whole form scrolls, so the preview and picker can grow beyond the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(legacy.title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        // A tap while recording stops; otherwise it records at once when RECORD_AUDIO is granted,
        // or asks for it and leaves the start to the launcher callback.
        VoiceCard(
            title = legacy.voiceTitle,
            voice = voice,
            level = voiceLevel,
            spec = spec,
            onClick = {
                if (voice.isRecording) {
                    stopRecording()
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        )
        // Every keystroke updates the local field and the view model, which reparses the text.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                viewModel.onTextChanged(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(legacy.inputHint) },
            shape = RoundedCornerShape(8.dp),
        )
        // Fills the field with the spec's example and calls useExample, a separate entry from
        // onTextChanged.
        OutlinedButton(
            onClick = {
                text = spec.exampleText
                viewModel.useExample(spec.exampleText)
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        ) {
            Text(spec.exampleButtonLabel)
        }
        // Preview, and with it the picker, appear only once the view model has a preview.
        uiState.preview?.let { preview ->
            val needsTime = uiState.status == CreateReminderUiStatus.NEEDS_MANUAL_TIME
            // onOpenPicker is non-null only when a manual time is needed and the picker is closed,
            // which turns the time value into a button.
            PreviewCard(
                preview = preview,
                statusLabel = spec.statusLabels[uiState.status].orEmpty(),
                legacy = legacy,
                assigneeOptions = assigneeOptions,
                onOpenPicker = if (needsTime && !pickerOpen) ({ pickerOpen = true }) else null,
                onContentChanged = viewModel::onPreviewContentChanged,
                onRepeatToggled = viewModel::onRepeatToggled,
                onOccurrenceCountChanged = viewModel::onRepeatOccurrenceCountChanged,
                onAssigneeSelected = viewModel::onPreviewAssigneeSelected,
                onLevelSelected = viewModel::onPreviewLevelSelected,
            )
            // Start time is the preview's trigger or else the next whole hour. The picker hides on
            // cancel or once status leaves NEEDS_MANUAL_TIME.
            if (needsTime && pickerOpen) {
                TimePickerCard(
                    spec = LegacyTimePickerSpec.default(),
                    initialMillis = preview.triggerAtMillis ?: nextWholeHour(),
                    onCancel = { pickerOpen = false },
                    onConfirm = { year, month, day, hour, minute ->
                        viewModel.onManualDateTimeSelected(year, month, day, hour, minute)
                    },
                )
            }
        }
        // Shows the view model's error text in the alert color only while errorMessage is
        // non-null.
        uiState.errorMessage?.let { Text(it, color = AlertRed, fontSize = 13.sp) }
        // Enabled only by canConfirm; the screen is left through the CREATED effect, not here.
        Button(
            onClick = viewModel::confirm,
            enabled = uiState.canConfirm,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = UrgentOrange),
        ) {
            Text(spec.confirmButtonLabel, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun VoiceCard(
    title: String,
    voice: VoiceRecordingUiState,
    level: Int,
    spec: CreateReminderScreenSpec,
    onClick: () -> Unit,
) {
    // The circle is the only recording control; its color, icon and spoken label all switch with
    // isRecording.
    InfoCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(if (voice.isRecording) AlertRed else UrgentOrange)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (voice.isRecording) Icons.Rounded.Stop else Icons.Rounded.Mic,
                    contentDescription = if (voice.isRecording) spec.voiceStopButtonLabel else spec.voiceButtonLabel,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                Text(voice.statusText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // The waveform is present only while recording and always uses the compact height.
                if (voice.isRecording) VoiceWaveform(level = level, active = true, compact = true)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PreviewCard(
    preview: CreateReminderPreview,
    statusLabel: String,
    legacy: LegacyCreateScreenSpec,
    assigneeOptions: List<ReminderAssigneeOption>,
    onOpenPicker: (() -> Unit)?,
    onContentChanged: (String) -> Unit,
    onRepeatToggled: () -> Unit,
    onOccurrenceCountChanged: (Int) -> Unit,
    onAssigneeSelected: (ReminderAssigneeOption) -> Unit,
    onLevelSelected: (ReminderLevel) -> Unit,
) {
    // Destructures the first five fieldLabels by position: content, time, repeat, assignee, level.
    val (contentLabel, timeLabel, repeatLabel, assigneeLabel, levelLabel) = legacy.fieldLabels
    InfoCard {
        Text(statusLabel, color = UrgentOrange, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = preview.content,
            onValueChange = onContentChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(contentLabel) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
        )
        // Shows the formatted trigger, or 未设置 when there is none; it is a button only when
        // onOpenPicker was passed.
        FieldRow(timeLabel) {
            val time = preview.triggerAtMillis?.let(::formatTrigger) ?: "未设置"
            if (onOpenPicker == null) {
                Text(time, fontWeight = FontWeight.Bold)
            } else {
                OutlinedButton(onClick = onOpenPicker) { Text(time) }
            }
        }
        FieldRow(repeatLabel) {
            // RepeatRuleDisplayFormatter turns the repeat type and rule into the text shown.
            Text(RepeatRuleDisplayFormatter.labelFor(preview.repeatType, preview.repeatRule), fontWeight = FontWeight.Bold)
        }
        // The view model cycles 单次 → 每天 → 每周 → 每月; a chip toggles until its option is reached.
        val current = repeatOptionIndex(preview)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            legacy.repeatOptions.forEachIndexed { index, option ->
                FilterChip(
                    selected = index == current,
                    onClick = {
                        var at = current
                        while (at != index) {
                            // All toggles are sent inside one click, counted locally. From -1 one
                            // toggle is taken to reach 3, then steps wrap modulo 4. Example:
                            // current 1 and tapping 0 sends three toggles (1→2, 2→3, 3→0).
                            onRepeatToggled()
                            at = if (at < 0) 3 else (at + 1) % 4
                        }
                    },
                    label = { Text(option) },
                )
            }
        }
        // The count row appears only for a rule with a real frequency. Each tap sends count ± 1
        // unchecked, e.g. 1 becomes 0.
        val rule = preview.repeatRule?.takeIf { it.frequency != RepeatFrequency.NONE }
        if (rule != null) {
            FieldRow("重复次数") {
                IconButton(onClick = { onOccurrenceCountChanged(rule.occurrenceCount - 1) }) {
                    Icon(Icons.Rounded.Remove, contentDescription = "减少次数")
                }
                Text("${rule.occurrenceCount} 次", fontWeight = FontWeight.Bold)
                IconButton(onClick = { onOccurrenceCountChanged(rule.occurrenceCount + 1) }) {
                    Icon(Icons.Rounded.Add, contentDescription = "增加次数")
                }
            }
        }
        // Label row with an empty value; the chips follow in their own FlowRow so they can wrap.
        FieldRow(assigneeLabel) {}
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected only when both familyId and userId match the preview.
            assigneeOptions.forEach { option ->
                FilterChip(
                    selected = option.familyId == preview.familyId && option.userId == preview.assignedToUserId,
                    onClick = { onAssigneeSelected(option) },
                    label = { Text(option.label) },
                )
            }
        }
        FieldRow(levelLabel) {}
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // zip pairs levels with labels by position and stops at the shorter list, so fewer
            // than three labels means fewer chips.
            LevelOrder.zip(legacy.levelOptions).forEach { (level, label) ->
                FilterChip(
                    selected = preview.level == level,
                    onClick = { onLevelSelected(level) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/** 年/月/日/时/分, each stepped up or down; 确定 hands the date and time to the view model. */
@Composable
private fun TimePickerCard(
    spec: LegacyTimePickerSpec,
    initialMillis: Long,
    onCancel: () -> Unit,
    onConfirm: (year: Int, month: Int, day: Int, hour: Int, minute: Int) -> Unit,
) {
    // Keyed on initialMillis: a new start time rebuilds the calendar and values and drops any
    // steps made.
    val calendar = remember(initialMillis) { Calendar.getInstance().apply { timeInMillis = initialMillis } }
    // Holds [year, month 1..12, day, hour, minute]; Calendar.MONTH counts from 0, hence the +1.
    var values by remember(initialMillis) {
        mutableStateOf(
            listOf(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
            ),
        )
    }
    InfoCard {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each spec field is a column suffix, and its index must line up with stepped's 0..4
            // cases.
            spec.fields.forEachIndexed { index, field ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    IconButton(onClick = { values = stepped(values, index, 1) }) {
                        Icon(Icons.Rounded.Add, contentDescription = "增加$field")
                    }
                    Text("${values[index]}$field", fontWeight = FontWeight.Bold)
                    IconButton(onClick = { values = stepped(values, index, -1) }) {
                        Icon(Icons.Rounded.Remove, contentDescription = "减少$field")
                    }
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text(spec.cancelButton) }
            // Passes the values as displayed, month 1-based, in year, month, day, hour, minute
            // order.
            Button(
                onClick = { onConfirm(values[0], values[1], values[2], values[3], values[4]) },
                modifier = Modifier.weight(1f),
            ) { Text(spec.confirmButton) }
        }
    }
}

/** Steps one field, wrapping within its range; the day is kept within the chosen month. */
private fun stepped(values: List<Int>, index: Int, delta: Int): List<Int> {
    // Returns a new list, so the state only changes when assigned to values.
    val next = values.toMutableList()
    // Maps into min..max inclusive with floorMod. Example: minute 0 − 1 gives 0 + floorMod(−1, 60)
    // = 59.
    fun wrap(value: Int, min: Int, max: Int) = min + Math.floorMod(value - min, max - min + 1)
    when (index) {
        // Year does not wrap: it cannot drop below the current year and has no upper bound.
        0 -> next[0] = (values[0] + delta).coerceAtLeast(Calendar.getInstance().get(Calendar.YEAR))
        1 -> next[1] = wrap(values[1] + delta, 1, 12)
        // Day range comes from the unchanged year and month. Example: in April, 30 + 1 wraps to 1.
        2 -> next[2] = wrap(values[2] + delta, 1, daysIn(values[0], values[1]))
        3 -> next[3] = wrap(values[3] + delta, 0, 23)
        4 -> next[4] = wrap(values[4] + delta, 0, 59)
    }
    // After a year or month step, the day is cut to the new month length. Example: 31 January,
    // month +1 gives February, and the day becomes 28 or 29.
    next[2] = next[2].coerceAtMost(daysIn(next[0], next[1]))
    return next
}

/**
 * clear() resets the other fields before setting day 1 of the month, converted back to Calendar's
 * 0-based month, so getActualMaximum depends only on year and month.
 */
private fun daysIn(year: Int, month: Int): Int =
    Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)

/** 0..3 for 单次/每天/每周/每月 as the view model's toggle sees them; -1 for any other rule. */
private fun repeatOptionIndex(preview: CreateReminderPreview): Int = when {
    // MONTHLY is read from repeatRule before repeatType is checked; 单次 requires both no repeat
    // type and no rule.
    preview.repeatRule?.frequency == RepeatFrequency.MONTHLY -> 3
    preview.repeatType == RepeatType.NONE && preview.repeatRule == null -> 0
    preview.repeatType == RepeatType.DAILY -> 1
    preview.repeatType == RepeatType.WEEKLY -> 2
    else -> -1
}

/**
 * Adds an hour, then zeroes minutes, seconds and milliseconds. Example: 14:20 gives 15:00, and
 * 23:40 gives 00:00 the next day.
 */
private fun nextWholeHour(): Long = Calendar.getInstance().apply {
    add(Calendar.HOUR_OF_DAY, 1)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Month and day unpadded with a 24-hour time, in the default time zone; the year is not shown.
 */
private fun formatTrigger(millis: Long): String =
    SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(millis))

/**
 * The 72 dp label column keeps the values of all rows aligned.
 */
@Composable
private fun FieldRow(label: String, value: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.width(72.dp))
        value()
    }
}

/**
 * Shared wrapper: full width, 10 dp corners, the theme's surface color and 14 dp inner padding.
 */
@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            content()
        }
    }
}
