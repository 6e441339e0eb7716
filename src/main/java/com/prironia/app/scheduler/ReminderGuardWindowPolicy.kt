package com.prironia.app.scheduler

internal object ReminderGuardWindowPolicy {
    /**
     * 判断是否在指定时间窗口内存在待执行重要闹钟。
     *
     * @param roomTriggerTimes 来自 Room 的触发时间。
     * @param scheduledMetadata 来自 AlarmManager 元数据的触发信息。
     * 适用场景：Guard 检测时间窗口内是否有精确闹钟，同时覆盖 Room 与 AlarmManager 双源。
     * 结论：任一源命中即可要求继续保持 Guard 服务。
     */
    fun hasPendingInWindow(
        roomTriggerTimes: List<Long>,
        scheduledMetadata: List<ScheduledReminderMetadata>,
        nowMillis: Long,
        windowMillis: Long,
    ): Boolean {
        // Only the upper bound is checked, so overdue times count too: now=1000, window=500 gives
        // end 1500, and both 1200 and 400 hit. Empty lists give false.
        val windowEnd = nowMillis + windowMillis
        if (roomTriggerTimes.any { it <= windowEnd }) return true
        if (scheduledMetadata.any { it.triggerAtMillis <= windowEnd }) return true
        return false
    }
}
