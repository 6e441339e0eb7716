/*
 * Turns a repeat type and an optional repeat rule into a Chinese display label. A null rule, or a
 * rule whose frequency is NONE, falls back to the coarse RepeatType label. Otherwise the rule's
 * frequency picks the label text or builder, and each of them clamps the interval through
 * safeInterval. Weekly and monthly labels list their sorted days joined with "、". Yearly labels
 * use only the smallest month and the smallest day.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule

object RepeatRuleDisplayFormatter {
    fun labelFor(repeatType: RepeatType, repeatRule: RepeatRule?): String {
        if (repeatRule == null) return repeatType.toLegacyLabel()
        return when (repeatRule.frequency) {
            RepeatFrequency.NONE -> repeatType.toLegacyLabel()
            RepeatFrequency.MINUTELY -> "每${repeatRule.safeInterval()}分钟"
            RepeatFrequency.HOURLY -> "每${repeatRule.safeInterval()}小时"
            // An interval of 1 reads "每天" rather than "每1天", and so do weeks, months and years;
            // minutes and hours always show the number.
            RepeatFrequency.DAILY -> if (repeatRule.safeInterval() == 1) "每天" else "每${repeatRule.safeInterval()}天"
            RepeatFrequency.WEEKLY -> weeklyLabel(repeatRule)
            RepeatFrequency.MONTHLY -> monthlyLabel(repeatRule)
            RepeatFrequency.YEARLY -> yearlyLabel(repeatRule)
        }
    }

    private fun weeklyLabel(rule: RepeatRule): String {
        // Days are sorted before joining, so interval 1 with weekdays [3, 1] yields "每周一、三".
        val days = rule.weekdays.sorted()
        val every = if (rule.safeInterval() == 1) "每周" else "每${rule.safeInterval()}周"
        if (days.isEmpty()) return every
        return every + days.joinToString("、") { day -> weekdayLabel(day) }
    }

    private fun monthlyLabel(rule: RepeatRule): String {
        val days = rule.monthDays.sorted()
        val every = if (rule.safeInterval() == 1) "每月" else "每${rule.safeInterval()}个月"
        if (days.isEmpty()) return every
        // Interval 2 with monthDays [15, 1] yields "每2个月1、15号"; empty days leave only the prefix.
        return every + days.joinToString("、") + "号"
    }

    private fun yearlyLabel(rule: RepeatRule): String {
        // Month and day are picked independently from separate lists, so months [3, 12] with
        // monthDays [10, 5] give "每年3月5日".
        val month = rule.months.sorted().firstOrNull()
        val day = rule.monthDays.sorted().firstOrNull()
        val every = if (rule.safeInterval() == 1) "每年" else "每${rule.safeInterval()}年"
        return if (month != null && day != null) "$every${month}月${day}日" else every
    }

    /**
     * 1 through 7 map to Monday through Sunday; any other value is shown as its plain number.
     */
    private fun weekdayLabel(weekday: Int): String = when (weekday) {
        1 -> "一"
        2 -> "二"
        3 -> "三"
        4 -> "四"
        5 -> "五"
        6 -> "六"
        7 -> "日"
        else -> weekday.toString()
    }

    /**
     * An interval of 0 or below is displayed as 1, so the label never shows "每0天".
     */
    private fun RepeatRule.safeInterval(): Int = interval.coerceAtLeast(1)

    private fun RepeatType.toLegacyLabel(): String = when (this) {
        RepeatType.NONE -> "不重复"
        RepeatType.DAILY -> "每天"
        RepeatType.WEEKLY -> "每周"
        RepeatType.YEARLY -> "每年"
    }
}
