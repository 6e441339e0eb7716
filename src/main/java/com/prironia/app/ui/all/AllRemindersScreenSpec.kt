/*
 * Bundles the user-facing text of the all-reminders screen, with label maps keyed by the filter,
 * level and status enums; default() supplies the Chinese strings.
 */
package com.prironia.app.ui.all

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus

data class AllRemindersScreenSpec(
    val summaryTitle: String,
    val emptyTitle: String,
    val emptySubtitle: String,
    val loadingText: String,
    val filterLabels: Map<AllReminderFilter, String>,
    val levelLabels: Map<ReminderLevel, String>,
    val statusLabels: Map<ReminderStatus, String>,
 ) {
    companion object {
        /**
         * Each AllReminderFilter constant has a label here. Level and status labels cover only the
         * constants named below, so a lookup for any other constant returns null.
         */
        fun default(): AllRemindersScreenSpec = AllRemindersScreenSpec(
            summaryTitle = "所有提醒",
            emptyTitle = "没有匹配的提醒",
            emptySubtitle = "换个筛选条件，或先创建一个新的提醒。",
            loadingText = "正在读取提醒",
            filterLabels = mapOf(
                AllReminderFilter.ALL to "全部",
                AllReminderFilter.UPCOMING to "未完成",
                AllReminderFilter.IN_PROGRESS to "进行中",
                AllReminderFilter.DONE to "已完成",
            ),
            levelLabels = mapOf(
                ReminderLevel.WEAK to "轻提醒",
                ReminderLevel.MEDIUM to "普通提醒",
                ReminderLevel.STRONG to "强提醒",
            ),
            statusLabels = mapOf(
                ReminderStatus.UPCOMING to "待提醒",
                ReminderStatus.IN_PROGRESS to "进行中",
                ReminderStatus.DONE to "已完成",
                ReminderStatus.CANCELED to "已取消",
            ),
        )
    }
}
