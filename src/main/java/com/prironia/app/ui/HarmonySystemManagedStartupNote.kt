/*
 * Shows a green, extra-bold heading and two smaller notes. They say background startup needs no
 * manual steps here, list the notification settings to enable, and ask for the one-minute
 * self-check. The composable takes no arguments and holds no state.
 */
package com.prironia.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object HarmonySystemManagedStartupNote {
    @Composable
    fun invoke() {
                Text("鸿蒙 5/6 由系统自动管理后台启动", color = HealthyGreen, fontWeight = FontWeight.ExtraBold)
                // Uses the same legacySp(11) size and legacySp(17) line height as the steps in
                // HarmonyAutostartSteps.
                Text(
                    "无需寻找“应用启动管理”。请点击通知权限，开启允许通知、横幅、锁屏通知和允许打扰。",
                    fontSize = legacySp(11),
                    lineHeight = legacySp(17),
                )
                // onSurfaceVariant makes this closing note read as secondary to the instructions
                // above it.
                Text(
                    "配置完成后运行 1 分钟自检，并划掉窗口验证横幅。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = legacySp(11),
                    lineHeight = legacySp(17),
                )
    }
}
