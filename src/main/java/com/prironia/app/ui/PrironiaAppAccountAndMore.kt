/*
 * Builds the account, family, share, about, update, donate, help and community pages as
 * composables that take their data and callbacks from the caller. The account hub, share and
 * update pages get their status text as plain strings and only fire callbacks; the state behind
 * those strings belongs to the caller. FamilyScreen is the one page that keeps its own state: it
 * remembers the name, invite code, status and family list, reloads the list once on entry through
 * reloadFamilies, and hands the same scope and states to its create and join actions. Every status
 * line goes through StatusText, which hides blank text.
 */
package com.prironia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prironia.app.BuildConfig
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.NativeFamily
import com.prironia.app.nativeops.NativeShareChannels
import com.prironia.app.ui.account.AccountProfileScreen
import com.prironia.app.ui.account.AccountScreen
import com.prironia.app.ui.legacyparity.LegacyFamilyScreenSpec
import com.prironia.app.ui.legacyparity.LegacyShareScreenSpec
import kotlinx.coroutines.Dispatchers

/**
 * Blank or whitespace-only text draws nothing, so a page can pass an empty status to hide the
 * line.
 */
@Composable
private fun StatusText(status: String) {
    if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
}

@Composable
internal fun AccountHubScreen(
    accountRevision: Int,
    reminderSyncStatus: String,
    onAccount: () -> Unit,
    onProfile: () -> Unit,
    onSync: () -> Unit,
) {
    val context = LocalContext.current
    // Re-read whenever the account or profile page reports a change.
    val signedIn = remember(accountRevision) {
        // No session gives the signed-out label; otherwise the display name is added to the
        // signed-in label, and the result stays cached until accountRevision changes.
        if (NativeAuthSessionStore.current(context) == null) "未登录" else "已登录：${NativeAuthSessionStore.displayName(context)}"
    }
    OnboardingPage("账号同步") {
        Text(signedIn, fontSize = legacySp(12))
        EntryRow("我的账号", onClick = onAccount)
        EntryRow("个人信息", onClick = onProfile)
        // The button only calls onSync; the status shown under it comes back from the caller as
        // reminderSyncStatus.
        Button(onClick = onSync, modifier = Modifier.fillMaxWidth()) { Text("同步本机提醒到云端") }
        StatusText(reminderSyncStatus)
    }
}

@Composable
internal fun AccountPage(onAuthChanged: () -> Unit) {
    // onAuthChanged is passed through unchanged to AccountScreen.
    OnboardingPage { AccountScreen(onAuthChanged = onAuthChanged) }
}

@Composable
internal fun ProfilePage(onProfileChanged: () -> Unit) {
    // onProfileChanged is passed through unchanged to AccountProfileScreen.
    OnboardingPage { AccountProfileScreen(onProfileChanged = onProfileChanged) }
}

/**
 * The family groups of the signed-in account (reloaded on entry), a create with a name and a join
 * with an invite code.
 */
@Composable
internal fun FamilyScreen() {
    val context = LocalContext.current
    // The family pieces toast from their coroutines, so they run on the main thread.
    val coroutineScope = rememberCoroutineScope { Dispatchers.Main }
    // Remembered, so the spec is built once per entry into composition, not on every
    // recomposition.
    val spec = remember { LegacyFamilyScreenSpec.default() }
    val familyName = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val families = remember { mutableStateOf(emptyList<NativeFamily>()) }
    // The Unit key makes the reload run once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { reloadFamilies(spec.title, coroutineScope, status, context, families) }

    OnboardingPage(spec.title) {
        // The list starts empty, so this message also shows while the first load is still running.
        if (families.value.isEmpty()) Text("还没有家庭小组", color = MaterialTheme.colorScheme.onSurfaceVariant)
        for (family in families.value) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(family.name, fontWeight = FontWeight.Bold)
                    Text("邀请码：${family.inviteCode}", fontSize = legacySp(12))
                    if (family.members.isNotEmpty()) {
                        // The members line only appears when the family has at least one member.
                        Text("成员：" + family.members.joinToString("、") { it.nickname }, fontSize = legacySp(12))
                    }
                }
            }
        }
        OutlinedTextField(
            value = familyName.value,
            onValueChange = FamilyScreenNameCallback(familyName),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("家庭名称") },
            singleLine = true,
        )
        // spec.primaryActions must have at least two entries, since index 0 labels this button and
        // index 1 labels the invite code field.
        Button(
            onClick = FamilyScreenCreateAction(coroutineScope, status, context, familyName, families, spec.title),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(spec.primaryActions[0]) }
        OutlinedTextField(
            value = inviteCode.value,
            onValueChange = FamilyScreenInviteCodeCallback(inviteCode),
            modifier = Modifier.fillMaxWidth(),
            label = { Text(spec.primaryActions[1]) },
            singleLine = true,
        )
        // The join action gets the same status and families states as create, so both write into
        // the one list and status line.
        OutlinedButton(
            onClick = FamilyScreenJoinAction(coroutineScope, status, context, inviteCode, families, spec.title),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("加入家庭") }
        // Shows the family status, which the reload also writes when it fails.
        StatusText(status.value)
    }
}

/** One row per share channel; a tap shares through it (copy puts the link on the clipboard). */
@Composable
internal fun ShareScreen(shareStatus: String, onShare: (String) -> Unit) {
    val channels = remember {
        NativeShareChannels.legacyChannels().map {
            // The description is picked from usesClipboard, so each channel says whether it copies
            // or opens the system share.
            ShareChannelUi(it.key, it.label, if (it.usesClipboard) "复制到剪贴板" else "打开系统分享")
        }
    }
    OnboardingPage(LegacyShareScreenSpec.default().title) {
        for (channel in channels) {
            // The whole card is clickable and passes only the channel key, which the caller
            // resolves.
            Card(Modifier.fillMaxWidth().clickable { onShare(channel.key) }) {
                Column(Modifier.padding(16.dp)) {
                    Text(channel.label, fontWeight = FontWeight.Bold)
                    Text(channel.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = legacySp(12))
                }
            }
        }
        StatusText(shareStatus)
    }
}

@Composable
internal fun AboutHubScreen(onAbout: () -> Unit, onPrivacy: () -> Unit, onUpdate: () -> Unit, onDonate: () -> Unit) {
    OnboardingPage("关于") {
        EntryRow("关于提个醒", onClick = onAbout)
        EntryRow("用户协议与隐私政策", onClick = onPrivacy)
        EntryRow("检查更新", onClick = onUpdate)
        EntryRow("赞赏支持", onClick = onDonate)
    }
}

@Composable
internal fun AboutScreen() {
    OnboardingPage("关于提个醒") {
        // Shows the version name followed by the version code in brackets, both from BuildConfig.
        Text("版本号 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
    }
}

@Composable
internal fun UpdateScreen(versionStatus: String, onCheck: () -> Unit) {
    OnboardingPage("版本更新") {
        Text("当前版本 ${BuildConfig.VERSION_NAME}", fontSize = legacySp(12))
        Button(onClick = onCheck, modifier = Modifier.fillMaxWidth()) {
            with(CheckUpdateButtonLabel) { invoke() }
        }
        StatusText(versionStatus)
    }
}

@Composable
internal fun DonateScreen() {
    // The page has a title and no content.
    OnboardingPage("赞赏支持") {}
}

@Composable
internal fun HelpHubScreen(onFeedback: () -> Unit, onCommunity: () -> Unit) {
    OnboardingPage("帮助与反馈") {
        EntryRow("意见反馈", onClick = onFeedback)
        EntryRow("社区交流", onClick = onCommunity)
    }
}

@Composable
internal fun CommunityScreen() {
    OnboardingPage("社区交流") {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // The End arrangement in a full-width row pins the icon to the right edge above
                // the panel.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { MoreActionsIcon() }
                ReminderWechatGroupPanel()
            }
        }
    }
}
