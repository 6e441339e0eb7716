/*
 * Turns free reminder text into a ParsedReminder, and returns a manual-time result rather than a
 * schedule it cannot fully fill. parse first runs the semantic parser. If that finds no repeat
 * frequency and the text has neither of two fixed phrases, the result of the simpler text parser
 * is returned unchanged. Otherwise the structured intent is mapped branch by branch on its
 * frequency, and a missing hour, delay, weekday, month or day falls back to manualParsedReminder.
 * The level always comes from keyword matching on the extracted content.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.core.time.ReminderTextParser
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.SemanticReminderParser
import com.prironia.app.core.time.StructuredReminderIntent

object AccuracyFirstReminderCreationParser : ReminderCreationParser {
    override fun parse(text: String): ParsedReminder {
        val structured = SemanticReminderParser.parse(text)
        // Text containing one of the ambiguous phrases skips the text parser even when no
        // frequency was found, so it reaches the NONE branch below and comes back as manual.
        if (structured.repeatRule.frequency == RepeatFrequency.NONE && !isKnownAmbiguousRepeat(text)) {
            return ReminderTextParser.parse(text)
        }
        return structured.toParsedReminderIfSafelyRepresentable()
    }

    private fun StructuredReminderIntent.toParsedReminderIfSafelyRepresentable(): ParsedReminder {
        val level = recommendLevel(content)
        // Any failure or confirmation flag from the semantic parser forces manual entry before the
        // frequency is examined.
        if (!success || needsManualTime || needsUserConfirmation) {
            return manualParsedReminder(content, level)
        }

        return when (repeatRule.frequency) {
            RepeatFrequency.MINUTELY -> {
                val delay = startDelayMinutes ?: return manualParsedReminder(content, level)
                ParsedReminder(true, false, content, ScheduleType.REPEATING, RepeatType.NONE, level, delay, repeatRule = repeatRule)
            }
            RepeatFrequency.HOURLY -> {
                // Hourly needs either an anchor hour or a start delay, and the minute defaults to
                // 0.
                if (hour == null && startDelayMinutes == null) return manualParsedReminder(content, level)
                ParsedReminder(true, false, content, ScheduleType.REPEATING, RepeatType.NONE, level, startDelayMinutes, hour = hour, minute = minute ?: 0, repeatRule = repeatRule)
            }
            RepeatFrequency.DAILY -> {
                val h = hour ?: return manualParsedReminder(content, level)
                // Only an interval of 1 maps to RepeatType.DAILY; every 2 days keeps
                // RepeatType.NONE and relies on repeatRule.
                ParsedReminder(true, false, content, ScheduleType.REPEATING, if (repeatRule.interval == 1) RepeatType.DAILY else RepeatType.NONE, level, hour = h, minute = minute ?: 0, repeatRule = repeatRule)
            }
            RepeatFrequency.WEEKLY -> {
                // singleOrNull gives null when several weekdays are set, so Monday plus Wednesday
                // yields weekday null and RepeatType.NONE, and the days stay in repeatRule.
                val weekday = repeatRule.weekdays.singleOrNull()
                val weekValues = repeatRule.weekdays
                val h = hour
                if (weekValues.isEmpty() || h == null) return manualParsedReminder(content, level)
                ParsedReminder(true, false, content, ScheduleType.REPEATING, if (weekValues.size == 1) RepeatType.WEEKLY else RepeatType.NONE, level, weekday = weekday, hour = h, minute = minute ?: 0, repeatRule = repeatRule)
            }
            RepeatFrequency.MONTHLY -> {
                val h = hour
                if (repeatRule.monthDays.isEmpty() || h == null) return manualParsedReminder(content, level)
                ParsedReminder(true, false, content, ScheduleType.REPEATING, RepeatType.NONE, level, hour = h, minute = minute ?: 0, repeatRule = repeatRule)
            }
            RepeatFrequency.YEARLY -> {
                val month = repeatRule.months.singleOrNull()
                val day = repeatRule.monthDays.singleOrNull()
                val h = hour
                // Yearly needs exactly one month and one day; two months make month null and fall
                // back to manual.
                if (month == null || day == null || h == null) return manualParsedReminder(content, level)
                ParsedReminder(true, false, content, ScheduleType.REPEATING, RepeatType.YEARLY, level, month = month, dayOfMonth = day, hour = h, minute = minute ?: 0, repeatRule = repeatRule)
            }
            RepeatFrequency.NONE -> manualParsedReminder(content, level)
        }
    }

    /**
     * Keeps content and level, so the user's text and the suggested level survive when the time
     * must be entered by hand.
     */
    private fun manualParsedReminder(content: String, level: ReminderLevel): ParsedReminder =
        ParsedReminder(
            success = false,
            needsManualTime = true,
            content = content,
            scheduleType = ScheduleType.UNKNOWN,
            repeatType = RepeatType.NONE,
            level = level
        )

    private fun isKnownAmbiguousRepeat(text: String): Boolean =
        text.contains("下周") || text.contains("下礼拜")

    /**
     * Strong keywords are checked first, so content that matches both lists gets STRONG; content
     * that matches neither gets MEDIUM.
     */
    private fun recommendLevel(content: String): ReminderLevel {
        val strong = listOf("关火", "煤气", "吃药", "服药", "复诊", "接孩子", "缴费", "客户回访", "换药")
        val weak = listOf("生日", "祝福", "纪念日")
        return when {
            strong.any { content.contains(it) } -> ReminderLevel.STRONG
            weak.any { content.contains(it) } -> ReminderLevel.WEAK
            else -> ReminderLevel.MEDIUM
        }
    }
}
