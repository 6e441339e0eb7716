/*
 * Shows a fixed privacy note in muted text: crash diagnostic reporting is off by default and, when
 * enabled, uploads only technical data, never reminder text, recordings or voice content.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CrashLoggingPrivacyItem() {
    Text(
        "崩溃诊断上报默认关闭。开启后仅上传设备、版本、错误堆栈等技术信息，用于定位 App 闪退问题；不会上传提醒正文、录音或语音内容。",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = legacySp(12),
        lineHeight = legacySp(18)
    )
}
