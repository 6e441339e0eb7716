package com.prironia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prironia.app.BuildConfig
import com.prironia.app.nativeops.NativeAppVersionClient
import com.prironia.app.nativeops.NativeFamily
import com.prironia.app.nativeops.NativeFamilyCenter
import com.prironia.app.nativeops.NativeFamilyResult
import com.prironia.app.nativeops.NativeShareChannels
import com.prironia.app.nativeops.NativeShareLaunchResult
import com.prironia.app.nativeops.NativeShareLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Writers, readers and helpers of the account hub, family, share and update pages, in the forms
// their pieces call them.

internal fun setReminderSyncStatus(reminderSyncStatus: MutableState<String>, status: String) {
    reminderSyncStatus.value = status
}

internal fun getReminderSyncStatus(reminderSyncStatus: MutableState<String>): String = reminderSyncStatus.value

internal fun setFamilyStatus(familyStatus: MutableState<String>, status: String) {
    familyStatus.value = status
}

internal fun setFamilyName(familyName: MutableState<String>, name: String) {
    familyName.value = name
}

internal fun getFamilyName(familyName: MutableState<String>): String = familyName.value

internal fun setInviteCode(inviteCode: MutableState<String>, code: String) {
    inviteCode.value = code
}

internal fun getInviteCode(inviteCode: MutableState<String>): String = inviteCode.value

/**
 * Shows the result's message; the families a successful create or join returns join the list.
 */
internal fun applyFamilyResult(
    context: Context,
    status: MutableState<String>,
    families: MutableState<List<NativeFamily>>,
    result: NativeFamilyResult,
) {
    setFamilyStatus(status, result.message)
    if (result.ok) families.value = (result.families + families.value).distinctBy { it.id }
    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
}

/**
 * Reloads the family list in the given scope. A failure shows its message; a success replaces the
 * list and leaves the status (the message of a create or join) as it is. familyScreenTitle is
 * only handed on by the pieces; the list needs nothing from it.
 */
@Suppress("UNUSED_PARAMETER")
internal fun reloadFamilies(
    familyScreenTitle: String,
    coroutineScope: CoroutineScope,
    status: MutableState<String>,
    context: Context,
    families: MutableState<List<NativeFamily>>,
) {
    coroutineScope.launch {
        val result = NativeFamilyCenter.loadFamilies(context)
        if (result.ok) families.value = result.families else setFamilyStatus(status, result.message)
    }
}

/**
 * Asks the backend for the latest version of this build and shows whether it is newer.
 */
internal fun CoroutineScope.checkVersionNow(
    versionStatus: MutableState<String>,
    versionClient: NativeAppVersionClient,
    context: Context,
) {
    versionStatus.value = "正在检查更新..."
    launch {
        versionStatus.value = runCatching { versionClient.check(BuildConfig.VERSION_CODE) }.fold(
            onSuccess = { info ->
                if (info.updateAvailable) {
                    listOf("发现新版本 ${info.latestVersion}", info.changelog).filter { it.isNotBlank() }.joinToString("\n")
                } else {
                    "已是最新版本 ${BuildConfig.VERSION_NAME}"
                }
            },
            onFailure = { "检查更新失败，请稍后重试" },
        )
        Toast.makeText(context, versionStatus.value, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Shares the app through one channel of NativeShareChannels: the link the backend makes for it
 * (or the default text), copied or handed to the system share.
 */
internal fun shareVia(coroutineScope: CoroutineScope, shareStatus: MutableState<String>, context: Context, channel: String) {
    val scope = NativeShareChannels.legacyChannels().firstOrNull { it.key == channel }?.scope ?: channel
    shareStatus.value = "正在生成分享链接..."
    coroutineScope.launch {
        val text = NativeShareLauncher.resolveShareText(context, channel = channel, scope = scope)
        shareStatus.value = when (NativeShareLauncher.launchChannel(context, channel, text)) {
            NativeShareLaunchResult.COPIED -> "分享链接已复制，可以粘贴发送"
            NativeShareLaunchResult.SHARED -> "已打开系统分享"
        }
    }
}
