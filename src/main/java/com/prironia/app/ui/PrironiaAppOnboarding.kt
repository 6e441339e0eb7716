/*
 * Builds the onboarding pages: the privacy terms with accept and decline buttons, the reminder
 * reliability guide, and the login overlay. Each page is laid out by OnboardingPage.
 * ReliabilityGuideScreen reads the permission snapshot and the self-test snapshot keyed on
 * permissionRevision. The actions that change settings or start the self-test get that same
 * MutableState, so bumping it makes the screen read both snapshots again. runOneMinuteSelfTest
 * schedules the test reminder by broadcast and then does that bump. selfTestLabel turns the stored
 * self-test status into the text shown under the buttons.
 */
package com.prironia.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prironia.app.nativeops.NativePermissionSnapshot
import com.prironia.app.nativeops.NativePermissionState
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStatus
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStore
import com.prironia.app.nativeops.VendorReliabilityState
import com.prironia.app.scheduler.NativeReminderSelfTestReceiver
import com.prironia.app.ui.account.AccountScreen

/** A scrolling page under its title; without one, the screen inside brings its header. */
@Composable
internal fun OnboardingPage(title: String = "", content: @Composable () -> Unit) {
    // verticalScroll comes before padding, so the 20.dp padding sits inside the scrolled content
    // and scrolls with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only a non-empty title draws the 24sp header, so an empty string leaves the header to
        // the screen inside.
        if (title.isNotEmpty()) Text(title, fontSize = legacySp(24), fontWeight = FontWeight.ExtraBold)
        content()
    }
}

@Composable
internal fun PrivacyScreen(onDecline: () -> Unit, onAccept: () -> Unit, showChoice: Boolean = true) {
    OnboardingPage("用户协议与隐私政策") {
        Text("提醒内容保存在本机；登录账号后才会同步到云端。", fontSize = legacySp(12), lineHeight = legacySp(18))
        Text("语音只用来识别成提醒文字；提醒需要通知、闹钟和后台运行权限。", fontSize = legacySp(12), lineHeight = legacySp(18))
        // The crash logging disclosure sits in its own card under the two plain notice lines.
        Card { CrashLoggingPrivacyItem() }
        // Re-read after onboarding (from the about page), the terms are already accepted.
        if (showChoice) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons take weight(1f), so decline and accept split the row equally.
            OutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) {
                with(PrivacyDeclineButtonLabel) { invoke() }
            }
            Button(onClick = onAccept, modifier = Modifier.weight(1f)) {
                with(PrivacyAcceptButtonLabel) { invoke() }
            }
        }
    }
}

@Composable
internal fun ReliabilityGuideScreen(
    appContext: Context,
    context: Context,
    permissionRevision: MutableState<Int>,
    offlineModelStatus: String,
    onDone: () -> Unit,
) {
    // Reading permissionRevision.value here subscribes this composable to it. A bump recomposes
    // the screen and changes the remember keys below.
    val revision = permissionRevision.value
    // The permission snapshot is read only when revision changes, not on every recomposition, so
    // the rows show what was true at the last bump.
    val snapshot = remember(revision) { NativePermissionSnapshot.read(appContext) }
    val selfTest = remember(revision) { ReminderReliabilitySelfTestStore.snapshot(appContext) }
    OnboardingPage("提醒可靠性设置") {
        // Manual autostart gets the steps card, the settings button and the confirm button. A
        // system-managed startup gets only the note. Any other device shows neither.
        if (VendorReliabilityState.requiresManualAutostart()) {
            Card { Column(Modifier.padding(12.dp)) { HarmonyAutostartSteps.invoke() } }
            OutlinedButton(onClick = OpenAutostartSettingsAction(context)) { Text("打开应用启动管理") }
            // The confirm button disappears once the confirmation is stored. Its action receives
            // permissionRevision along with both contexts.
            if (!VendorReliabilityState.isAutostartConfirmed(appContext)) {
                Button(onClick = MarkAutostartConfirmedAction(appContext, context, permissionRevision)) {
                    with(AutostartConfirmedButtonLabel) { invoke() }
                }
            }
        } else if (VendorReliabilityState.usesSystemManagedStartup()) {
            Card { Column(Modifier.padding(12.dp)) { HarmonySystemManagedStartupNote.invoke() } }
        }
        // The guide shows three permission rows, while ReliabilityHubScreen shows six plus the
        // vendor autostart row.
        PermissionRow("通知", snapshot.notification, OpenNotificationSettingsAction(context))
        PermissionRow("精确闹钟", snapshot.exactAlarm, OpenExactAlarmSettingsAction(context))
        PermissionRow("电池不优化", snapshot.battery, OpenBatterySettingsAction(context))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = AdvancePermissionSetupAction(context, appContext)) {
                with(NextPermissionButtonLabel) { invoke() }
            }
            // The self-test action gets permissionRevision, so the status line below can be read
            // again after scheduling.
            OutlinedButton(onClick = RunOneMinuteSelfTestAction(appContext, context, permissionRevision)) {
                with(SelfTestButtonLabel) { invoke() }
            }
        }
        // The status comes from the snapshot taken at the current revision.
        Text("自检：${selfTestLabel(selfTest.status)}", fontSize = legacySp(12))
        // A blank offline model status hides the line entirely.
        if (offlineModelStatus.isNotBlank()) {
            Text(offlineModelStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
        }
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("完成设置", fontWeight = FontWeight.Bold) }
    }
}

/**
 * The label and the state text merge into one accessibility node, and the state is colored green
 * when state.ok and red otherwise.
 */
@Composable
internal fun PermissionRow(label: String, state: NativePermissionState, onOpen: () -> Unit) {
    // One node for the label and its state; the button keeps its own.
    Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Text(state.state, color = if (state.ok) HealthyGreen else AlertRed, fontSize = legacySp(12))
        TextButton(onClick = onOpen) { Text("去设置") }
    }
}

/**
 * The when is an expression over the enum, so it must cover every status; a new status fails to
 * compile until it gets a label here.
 */
internal fun selfTestLabel(status: ReminderReliabilitySelfTestStatus): String = when (status) {
    ReminderReliabilitySelfTestStatus.NOT_RUN -> "未运行"
    ReminderReliabilitySelfTestStatus.PENDING -> "等待 1 分钟后的提醒"
    ReminderReliabilitySelfTestStatus.PASSED -> "已按时收到提醒"
    ReminderReliabilitySelfTestStatus.FAILED -> "未按时收到提醒，请检查上面的设置"
}

/**
 * The account screen is embedded as is, with its auth callback passed through, and a full-width
 * skip button sits under it.
 */
@Composable
internal fun LoginOverlay(onAuthChanged: () -> Unit, onSkip: () -> Unit) {
    OnboardingPage("登录提个醒") {
        AccountScreen(onAuthChanged = onAuthChanged)
        Spacer(Modifier.padding(4.dp))
        OutlinedButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) { SkipLoginButtonLabel() }
    }
}

/**
 * Schedules the self-test reminder one minute ahead through NativeReminderSelfTestReceiver, then
 * bumps permissionRevision so the self-test status is read again.
 */
internal fun runOneMinuteSelfTest(appContext: Context, context: Context, permissionRevision: MutableState<Int>) {
    // An explicit intent targets NativeReminderSelfTestReceiver with the schedule action and a
    // delay extra of 60L, so the extra is stored as a Long.
    appContext.sendBroadcast(
        Intent(appContext, NativeReminderSelfTestReceiver::class.java)
            .setAction(NativeReminderSelfTestReceiver.ACTION_SCHEDULE_NATIVE_TEST_REMINDER)
            .putExtra(NativeReminderSelfTestReceiver.EXTRA_DELAY_SECONDS, 60L),
    )
    // Bumping the revision changes the remember keys in whichever screen holds this state, so its
    // self-test snapshot is read again.
    permissionRevision.value += 1
    // The toast uses the UI context passed in, while the broadcast uses appContext.
    Toast.makeText(context, "已安排 1 分钟后的自检提醒，请锁屏或划掉窗口等待", Toast.LENGTH_LONG).show()
}
