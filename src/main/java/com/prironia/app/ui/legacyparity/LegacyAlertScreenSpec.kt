/*
 * Describes the alert screen as plain immutable data: its title, level label, ordered action
 * labels, quick snooze durations and whether stopping the ringing keeps the reminder.
 */
package com.prironia.app.ui.legacyparity

data class LegacyAlertScreenSpec(
    val title: String,
    val levelLabel: String,
    val actions: List<String>,
    val quickSnoozeMinutes: List<Int>,
    val stopRingingKeepsReminder: Boolean
) {
    companion object {
        /**
         * Builds a new preset on each call, and the snooze values are in minutes.
         */
        fun default(): LegacyAlertScreenSpec = LegacyAlertScreenSpec(
            title = "提醒到了",
            levelLabel = "强提醒",
            actions = listOf(
                "现在去做",
                "先停止响铃",
                "推迟 5分钟",
                "放弃这件事",
                "已完成"
            ),
            quickSnoozeMinutes = listOf(5, 15, 60),
            stopRingingKeepsReminder = true
        )
    }
}
