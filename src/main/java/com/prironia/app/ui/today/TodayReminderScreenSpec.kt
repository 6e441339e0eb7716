/*
 * Bundles the fixed texts of the today-reminder screen, from section headings and empty or loading
 * messages to labels per reminder level and status. default() supplies the Chinese wording in one
 * place.
 */
package com.prironia.app.ui.today

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus

/**
 * The label maps are keyed by enum value. Map lookup returns null for a level or status with no
 * entry, so callers need a fallback text.
 */
data class TodayReminderScreenSpec(
    val nextSectionLabel: String,
    val todaySectionLabel: String,
    val emptyTitle: String,
    val emptySubtitle: String,
    val noUpcomingTitle: String,
    val loadingText: String,
    val strongSummaryFormat: String,
    val levelLabels: Map<ReminderLevel, String>,
    val statusLabels: Map<ReminderStatus, String>
) {
    companion object {
        /**
         * strongSummaryFormat has one %d slot, so formatting it needs an integer count; with 3 it
         * reads "今天有 3 个强提醒需要确认".
         */
        fun default(): TodayReminderScreenSpec {
            return TodayReminderScreenSpec(
                nextSectionLabel = "下一条提醒",
                todaySectionLabel = "今天",
                emptyTitle = "今天没有待办提醒",
                emptySubtitle = "去创建一个提醒，或试试“5分钟后提醒我关火”。",
                noUpcomingTitle = "今天剩下的提醒都已处理",
                loadingText = "正在读取今天的提醒",
                strongSummaryFormat = "今天有 %d 个强提醒需要确认",
                levelLabels = mapOf(
                    ReminderLevel.WEAK to "轻提醒",
                    ReminderLevel.MEDIUM to "普通提醒",
                    ReminderLevel.STRONG to "强提醒"
                ),
                statusLabels = mapOf(
                    ReminderStatus.UPCOMING to "待提醒",
                    ReminderStatus.IN_PROGRESS to "进行中",
                    ReminderStatus.DONE to "已完成",
                    ReminderStatus.CANCELED to "已取消"
                )
            )
        }
    }
}
