/*
 * Draws the "me" dashboard and its settings sub-pages, and holds helpers for the reminder level
 * and the online recognition status. Navigation works by writing a route string into selectedRoute
 * through action objects built per entry. ReliabilityHubScreen mirrors the onboarding guide with
 * more permission rows, and re-reads its snapshots when permissionRevision changes.
 * SpeechEnginesScreen edits a local copy of the engine priority slots and saves them through
 * SavePriorityOrderAction. Its engine tests, offline model import and backend status query run in
 * coroutines and report back by writing status strings into state.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prironia.app.BuildConfig
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.time.QuietHours
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.nativeops.NativeAsrConfigClient
import com.prironia.app.nativeops.NativeOfflineSpeechModelManager
import com.prironia.app.nativeops.NativePermissionSnapshot
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStore
import com.prironia.app.nativeops.VendorReliabilityState
import com.prironia.app.speech.SpeechEngineOption
import com.prironia.app.speech.SpeechEnginePriority
import com.prironia.app.ui.legacyparity.LegacyCreateScreenSpec
import com.prironia.app.ui.legacyparity.LegacyMeScreenSpec
import com.prironia.app.ui.legacyparity.ReminderStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The "me" page and its settings pages: default level, reliability, quiet hours, speech engines.

internal fun setDefaultReminderLevel(defaultReminderLevel: MutableState<String>, level: String) {
    defaultReminderLevel.value = level
}

/** The level picker's labels ("强提醒" / "中提醒" / "弱提醒") as levels; any other text is medium. */
internal fun String.toReminderLevel(): ReminderLevel = when (this) {
    "强提醒" -> ReminderLevel.STRONG
    "弱提醒" -> ReminderLevel.WEAK
    else -> ReminderLevel.MEDIUM
}

/** Asks the backend whether online recognition is configured; the status tells the answer. */
internal fun refreshAsrConfig(
    coroutineScope: CoroutineScope,
    asrConfigStatus: MutableState<String>,
    asrConfigClient: NativeAsrConfigClient,
    context: Context,
) {
    // The waiting text is set before launch, so the UI shows it at once while the query runs.
    asrConfigStatus.value = "正在查询在线识别配置..."
    coroutineScope.launch {
        // Any exception thrown by isConfigured becomes the failure text, and a null message
        // becomes an empty suffix.
        asrConfigStatus.value = runCatching { asrConfigClient.isConfigured() }.fold(
            onSuccess = { configured -> if (configured) "在线 API 已就绪：后台已配置语音识别" else "在线 API 未配置：后台还没有配置语音识别" },
            onFailure = { error -> "在线识别状态查询失败：${error.message.orEmpty()}" },
        )
        // The toast repeats whatever final status was just written, success or failure.
        Toast.makeText(context, asrConfigStatus.value, Toast.LENGTH_SHORT).show()
    }
}

/**
 * The numbers come from ReminderStats: total, upcoming as active, and done as completed.
 */
internal fun meDashboardStateOf(items: List<ReminderRepositoryItem>): MeDashboardState {
    val stats = ReminderStats.from(items)
    return MeDashboardState(
        totalCount = stats.total,
        activeCount = stats.upcoming,
        completedCount = stats.done,
        completionPercent = if (stats.total == 0) 0 else stats.done * 100 / stats.total,
    )
}

@Composable
internal fun MeScreen(state: MeDashboardState, defaultLevel: String, selectedRoute: MutableState<String>) {
    // The spec is built once per composition of this screen.
    val spec = remember { LegacyMeScreenSpec.default() }
    OnboardingPage("个人中心") {
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(14.dp)) {
                // The first three labels come from the spec by index, so statLabels needs at least
                // three entries. The fourth label is fixed.
                listOf(
                    spec.statLabels[0] to "${state.totalCount}",
                    spec.statLabels[1] to "${state.activeCount}",
                    spec.statLabels[2] to "${state.completedCount}",
                    "完成率" to "${state.completionPercent}%",
                ).forEach { (label, value) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(value, fontSize = legacySp(20), fontWeight = FontWeight.ExtraBold)
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
                    }
                }
            }
        }
        EntryRow("提醒可靠性体检", onClick = PrironiaAppReliabilityHubRouteAction(selectedRoute))
        // This is the only entry that shows a current value, the default level's label.
        EntryRow("默认提醒级别", defaultLevel, SelectLevelPickerRoute(selectedRoute))
        EntryRow("识别引擎", onClick = PrironiaAppSpeechEnginesRouteAction(selectedRoute))
        EntryRow("账号同步", onClick = PrironiaAppAccountHubRouteAction(selectedRoute))
        EntryRow("家庭守护", onClick = PrironiaAppFamilyRouteAction(selectedRoute))
        EntryRow("分享给朋友", onClick = PrironiaAppShareRouteAction(selectedRoute))
        EntryRow("意见反馈", onClick = SelectHelpHubRoute(selectedRoute))
        EntryRow("关于提个醒", onClick = SelectAboutHubRoute(selectedRoute))
    }
}

/** One tappable settings line: its label, an optional current value, and an arrow. */
@Composable
internal fun EntryRow(label: String, value: String = "", onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // A blank value draws nothing, which is the default for entries without a value.
        if (value.isNotBlank()) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        Text(" ›", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The divider sits outside the Row, under each entry.
    HorizontalDivider()
}

@Composable
internal fun LevelPickerScreen(defaultLevel: String, onPick: (String) -> Unit, onCancel: () -> Unit) {
    OnboardingPage("默认提醒级别") {
        Text("新建提醒时默认使用这个级别。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        // Options come from the create screen spec, and selection is by label text. A defaultLevel
        // not among these labels leaves no option selected.
        LegacyCreateScreenSpec.default().levelOptions.forEach { label ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = label == defaultLevel, role = Role.RadioButton, onClick = { onPick(label) })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the row's selectable owns the click and the radio semantics,
                // giving one target per option.
                RadioButton(selected = label == defaultLevel, onClick = null)
                Text(label, modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
            }
        }
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("取消") }
    }
}

@Composable
internal fun ReliabilityHubScreen(
    appContext: Context,
    context: Context,
    permissionRevision: MutableState<Int>,
    quietHours: QuietHours,
    reminderAudioEnabled: MutableState<Boolean>,
    onboardingInProgress: MutableState<Boolean>,
    selectedRoute: MutableState<String>,
) {
    val revision = permissionRevision.value
    // Like the guide, both snapshots are read again only when permissionRevision changes.
    val snapshot = remember(revision) { NativePermissionSnapshot.read(appContext) }
    val selfTest = remember(revision) { ReminderReliabilitySelfTestStore.snapshot(appContext) }
    OnboardingPage("提醒可靠性体检") {
        PermissionRow("通知", snapshot.notification, OpenNotificationSettingsFromReliabilityHub(context))
        PermissionRow("麦克风", snapshot.microphone, OpenAppSettingsAction(context))
        PermissionRow("精确闹钟", snapshot.exactAlarm, OpenExactAlarmSettingsFromReliabilityHub(context))
        PermissionRow("电池不优化", snapshot.battery, OpenBatterySettingsFromReliabilityHub(context))
        PermissionRow("悬浮窗", snapshot.overlay, OpenOverlaySettingsAction(context))
        PermissionRow("全屏提醒", snapshot.fullScreen, OpenFullScreenIntentSettingsAction(context))
        // The autostart row and its confirm button appear only when the snapshot says the vendor
        // requires autostart.
        if (snapshot.requiresVendorAutostart) {
            PermissionRow("应用启动管理", snapshot.vendorAutostart, OpenAutostartSettingsFromReliabilityHub(context))
            if (!VendorReliabilityState.isAutostartConfirmed(appContext)) {
                Button(onClick = MarkAutostartConfirmedFromReliabilityHub(appContext, context, permissionRevision)) {
                    with(AutostartConfirmedButtonLabel) { invoke() }
                }
            }
        }
        HorizontalDivider()
        OutlinedButton(onClick = RunOneMinuteSelfTestFromReliabilityHub(appContext, context, permissionRevision)) { Text("1分钟后台提醒自检") }
        Text("自检：${selfTestLabel(selfTest.status)}", fontSize = legacySp(12))
        // The whole row toggles. onValueChange ignores the new value and builds and invokes
        // ToggleReminderAudioAction, which gets reminderAudioEnabled to act on.
        Row(
            modifier = Modifier.toggleable(
                value = reminderAudioEnabled.value,
                role = Role.Switch,
                onValueChange = { ToggleReminderAudioAction(appContext, context, reminderAudioEnabled)() },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("提醒声音", fontWeight = FontWeight.Bold)
                Text("关闭后只保留横幅和震动", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
            }
            // onCheckedChange is null so the switch only shows the state and the row handles
            // input.
            Switch(checked = reminderAudioEnabled.value, onCheckedChange = null)
        }
        // The entry shows the stored quiet hours as a start and end clock, for example 1320 and
        // 420 read "22:00 - 07:00".
        EntryRow("静默时间", "${clockText(quietHours.startMinuteOfDay)} - ${clockText(quietHours.endMinuteOfDay)}", SelectQuietHoursRoute(selectedRoute))
        EntryRow("重新查看可靠性设置引导", onClick = ReopenReliabilityGuide(onboardingInProgress, selectedRoute))
    }
}

/**
 * minuteOfDay / 60 gives the hour and % 60 the minute, so 1350 becomes "22:30".
 */
private fun clockText(minuteOfDay: Int): String = "%02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60)

@Composable
internal fun QuietHoursScreen(quietHours: QuietHours, onSave: (QuietHours) -> Unit) {
    // Both edits are keyed on quietHours, so a new value from outside resets unsaved changes.
    var start by remember(quietHours) { mutableIntStateOf(quietHours.startMinuteOfDay) }
    var end by remember(quietHours) { mutableIntStateOf(quietHours.endMinuteOfDay) }
    OnboardingPage("静默时间") {
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { DndExplanationCard() } }
        QuietTimeRow("开始", start) { start = it }
        QuietTimeRow("结束", end) { end = it }
        // copy keeps every other field of QuietHours and replaces only the two times.
        Button(onClick = { onSave(quietHours.copy(startMinuteOfDay = start, endMinuteOfDay = end)) }, modifier = Modifier.fillMaxWidth()) {
            with(QuietHoursSaveButtonLabel) { invoke() }
        }
    }
}

/** A time of day stepped by half hours, wrapping around midnight. */
@Composable
private fun QuietTimeRow(label: String, minuteOfDay: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // Kotlin's mod never returns a negative number, unlike %. With a 1440-minute day, stepping
        // back from 00:00 gives -30 mod 1440 = 1410, which is 23:30.
        IconButton(onClick = { onChange((minuteOfDay - 30).mod(QuietHours.MINUTES_PER_DAY)) }) {
            Icon(Icons.Rounded.Remove, contentDescription = "${label}提前半小时")
        }
        Text(clockText(minuteOfDay), fontSize = legacySp(18), fontWeight = FontWeight.Bold)
        // Stepping forward wraps the same way, so 23:30 plus 30 gives 1440 mod 1440 = 0, which is
        // 00:00.
        IconButton(onClick = { onChange((minuteOfDay + 30).mod(QuietHours.MINUTES_PER_DAY)) }) {
            Icon(Icons.Rounded.Add, contentDescription = "${label}推后半小时")
        }
    }
}

@Composable
internal fun SpeechEnginesScreen(
    appContext: Context,
    context: Context,
    coroutineScope: CoroutineScope,
    speechPriorityOptions: MutableState<List<SpeechEngineOption?>>,
    offlineModelStatus: MutableState<String>,
    asrConfigStatus: MutableState<String>,
    asrConfigClient: NativeAsrConfigClient,
    selectedRoute: MutableState<String>,
) {
    // Slots edited here count once saved; leaving unsaved shows the saved order on return.
    var slots by remember { mutableStateOf(speechPriorityOptions.value) }
    // While a test runs, testing is non-null, and every test button is disabled so only one test
    // runs at a time.
    var testing by remember { mutableStateOf<SpeechEngineOption?>(null) }
    var testResult by remember { mutableStateOf("") }
    val testScope = rememberCoroutineScope()
    // Installation is checked again whenever the offline status text changes, such as after a
    // download or import writes its result.
    val modelInstalled = remember(offlineModelStatus.value) { NativeOfflineSpeechModelManager.isInstalled(context.filesDir) }
    OnboardingPage("识别引擎") {
        Text("按优先级依次使用，前一个不可用时用下一个。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        slots.forEachIndexed { index, slot ->
            Text("第 ${index + 1} 优先", fontWeight = FontWeight.Bold)
            // Each slot's select replaces only its own index in the local list through
            // SpeechEnginePriority.replaceSlot.
            val select: (SpeechEngineOption) -> Unit = { slots = SpeechEnginePriority.replaceSlot(slots, index, it) }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SpeechEngineOption.entries.forEach { option ->
                    SlotButton(slot == option, SpeechOptionSelectAction(select, option)) { SpeechPriorityShortTitle(option) }
                }
                // The extra button sets the slot to null, an empty slot, and is selected when the
                // slot holds nothing.
                SlotButton(slot == null, { slots = SpeechEnginePriority.replaceSlot(slots, index, null) }) { SpeechPriorityShortTitle(null) }
            }
        }
        // The summary reflects the local, possibly unsaved slots.
        Text("当前顺序：${SpeechEnginePriority.summarySlots(slots)}", fontSize = legacySp(12))
        // The action is built and invoked at click time with the current local slots.
        Button(onClick = { SavePriorityOrderAction(appContext, context, speechPriorityOptions)(slots) }, modifier = Modifier.fillMaxWidth()) {
            Text("保存优先级", fontWeight = FontWeight.Bold)
        }
        HorizontalDivider()
        Text("语音引擎自检", fontWeight = FontWeight.Bold)
        SpeechEngineOption.entries.forEach { option ->
            Text("${option.title}：${option.description}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SpeechEngineOption.entries.forEach { option ->
                OutlinedButton(
                    onClick = {
                        testing = option
                        testResult = "正在测试${option.shortTitle}，请说一句话…"
                        testScope.launch {
                            // The test runs on the IO dispatcher and its text is written back in
                            // testScope. Leaving the screen cancels testScope and with it the
                            // test, since rememberCoroutineScope ends with the composition.
                            testResult = withContext(Dispatchers.IO) { runSpeechEngineTest(context, option) }
                            testing = null
                        }
                    },
                    enabled = testing == null,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { SpeechEngineTestButtonLabel("测试${option.shortTitle}") }
            }
        }
        if (testResult.isNotBlank()) Text(testResult, fontSize = legacySp(12))
        HorizontalDivider()
        Text("Vosk 语音模型", fontWeight = FontWeight.Bold)
        Text(if (modelInstalled) "离线语音包已安装" else "离线语音包未安装", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Download and import run in the caller's coroutineScope rather than testScope and
            // report through offlineModelStatus.
            OutlinedButton(onClick = DownloadOfflineModelAction(context, coroutineScope, offlineModelStatus), modifier = Modifier.weight(1f)) {
                Text("下载离线语音包")
            }
            OutlinedButton(
                onClick = {
                    offlineModelStatus.value = "正在导入本地语音包..."
                    coroutineScope.launch {
                        // importLocalOfflineModel returns a Result<Boolean> and runs on IO. false
                        // means no package was found, while an exception becomes the failure text.
                        val result = withContext(Dispatchers.IO) { importLocalOfflineModel(context) }
                        offlineModelStatus.value = result.fold(
                            onSuccess = { imported -> if (imported) "离线语音包已安装，可作为系统语音不可用时的兜底" else "没有找到可导入的离线语音包" },
                            onFailure = { error -> "离线语音包导入失败：${error.message.orEmpty()}" },
                        )
                    }
                },
                modifier = Modifier.weight(1f),
            ) { Text("导入本地语音包") }
        }
        // The shared status shows here only when non-blank.
        if (offlineModelStatus.value.isNotBlank()) Text(offlineModelStatus.value, fontSize = legacySp(12))
        HorizontalDivider()
        Text("在线 API 识别", fontWeight = FontWeight.Bold)
        if (asrConfigStatus.value.isNotBlank()) Text(asrConfigStatus.value, fontSize = legacySp(12))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The query uses refreshAsrConfig's flow, so the status line above changes to the
            // waiting text and then to the answer.
            OutlinedButton(onClick = RefreshAsrConfigAction(coroutineScope, asrConfigStatus, asrConfigClient, context), modifier = Modifier.weight(1f)) {
                Text("查询在线识别状态")
            }
            // The settings button only switches the route to the read-only address page.
            OutlinedButton(onClick = SelectApiKeyRoute(selectedRoute), modifier = Modifier.weight(1f)) { Text("在线 API 设置") }
        }
    }
}

/**
 * The selected slot draws as a filled button and the others as outlined. weight(1f) makes all
 * options in the row equally wide.
 */
@Composable
private fun RowScope.SlotButton(selected: Boolean, onClick: () -> Unit, label: @Composable RowScope.() -> Unit) {
    val padding = PaddingValues(horizontal = 4.dp)
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.weight(1f), contentPadding = padding, content = label)
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f), contentPadding = padding, content = label)
    }
}

/** The online engine's addresses; its key stays with the backend, so nothing here is edited. */
@Composable
internal fun ApiKeyScreen() {
    // Both fields are readOnly and show BuildConfig values, and the onValueChange callbacks exist
    // because OutlinedTextField requires one.
    OnboardingPage("在线 API 设置") {
        Text("在线识别走提个醒后台代理，API Key 保存在后台，手机上无需填写。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        OutlinedTextField(
            value = BuildConfig.PRIRONIA_ASR_PROXY_URL,
            onValueChange = ApiKeyScreenProxyUrlCallback,
            label = { Text("识别接口") },
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = BuildConfig.PRIRONIA_ASR_REALTIME_SESSION_URL,
            onValueChange = ApiKeyScreenRealtimeSessionUrlCallback,
            label = { Text("实时识别会话接口") },
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
