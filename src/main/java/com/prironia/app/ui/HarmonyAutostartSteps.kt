/*
 * Draws a red, extra-bold heading and then four numbered setup steps, each a settings menu path
 * for the user to follow. The composable takes no arguments and holds no state.
 */
package com.prironia.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object HarmonyAutostartSteps {
    @Composable
    fun invoke() {
                // The heading keeps the default font size, so it stays larger than the
                // legacySp(11) steps below it.
                Text(
                    text = "鸿蒙必须完成",
                    color = AlertRed,
                    fontWeight = FontWeight.ExtraBold,
                )
                // Each step uses legacySp(11) text with legacySp(17) line height, so long wrapped
                // menu paths keep even spacing between lines.
                Text(
                    text = "1. 手机管家 > 应用启动管理 > 提个醒 > 关闭自动管理",
                    fontSize = legacySp(11),
                    lineHeight = legacySp(17),
                )
                // Steps 2 to 4 repeat the sizing of step 1; change all four together to keep the
                // list even.
                Text(
                    text = "2. 同时开启：允许自启动、允许关联启动、允许后台活动",
                    fontSize = legacySp(11),
                    lineHeight = legacySp(17),
                )
                Text(
                    text = "3. 设置 > 应用 > 提个醒 > 其他权限 > 允许悬浮窗和后台弹窗",
                    fontSize = legacySp(11),
                    lineHeight = legacySp(17),
                )
                Text(
                    text = "4. 通知管理 > 允许通知、横幅和锁屏通知",
                    fontSize = legacySp(11),
                    lineHeight = legacySp(17),
                )
    }
}
