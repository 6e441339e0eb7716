/*
 * Pins down how Chinese reminder sentences are read. ReminderTextParser gives one-off results as
 * minutes from now, or a day offset with hour and minute. SemanticReminderParser gives a
 * RepeatRule and any missing fields. AccuracyFirstReminderCreationParser decides when manual entry
 * is needed. The tests call only `parse` functions, with no runner or shared state.
 */
package com.prironia.app.core.time

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.ui.create.AccuracyFirstReminderCreationParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderTextUnderstandingTest {
    @Test
    fun oneOffTextsGiveTheirTimeContentAndLevel() {
        // The relative form fills `minutesFromNow`, and its result here is STRONG, while the
        // tomorrow example below is MEDIUM.
        val relative = ReminderTextParser.parse("5分钟后提醒我关火")
        assertTrue(relative.success)
        assertEquals(ScheduleType.RELATIVE, relative.scheduleType)
        assertEquals(5, relative.minutesFromNow)
        assertEquals("关火", relative.content)
        assertEquals(ReminderLevel.STRONG, relative.level)

        val tomorrow = ReminderTextParser.parse("明天下午3点提醒我开会")
        assertEquals(ScheduleType.ABSOLUTE, tomorrow.scheduleType)
        // "明天" gives dayOffset 1, and "下午3点" is read as 15:00.
        assertEquals(listOf(1, 15, 0), listOf(tomorrow.dayOffset, tomorrow.hour, tomorrow.minute))
        assertEquals("开会", tomorrow.content)
        assertEquals(ReminderLevel.MEDIUM, tomorrow.level)

        val halfPast = ReminderTextParser.parse("明天早上8点半提醒我晨跑")
        // "半" after the hour gives minute 30, and "早上8点" stays at 8.
        assertEquals(listOf(8, 30), listOf(halfPast.hour, halfPast.minute))

        // A delay after other words counts whole.
        assertEquals(90, ReminderTextParser.parse("喝水1小时30分钟后提醒我").minutesFromNow)
    }

    @Test
    fun lateNightWordsGiveTheNightsHours() {
        val texts = listOf("深夜11点提醒我关窗", "今晚12点提醒我关灯", "半夜12点提醒我关灯")
        assertEquals(listOf(23 to 0, 0 to 0, 0 to 0), texts.map { ReminderTextParser.parse(it).let { p -> p.hour to p.minute } })
        assertEquals(0, SemanticReminderParser.parse("每天晚上12点提醒我关灯").hour)
    }

    @Test
    fun aDayOfNextWeekIsNoRepeatAndAsksForItsDate() {
        for (text in listOf("下周三提醒我开会", "下星期三8点提醒我开会")) {
            val parsed = AccuracyFirstReminderCreationParser.parse(text)
            // A day in next week is neither a success nor a repeat, even with a clock time. The
            // text is the assertion message, so a failure names the sentence.
            assertEquals(text, listOf(false, true, RepeatType.NONE), listOf(parsed.success, parsed.needsManualTime, parsed.repeatType))
        }
        // Even with "8点" present, both DATE and TIME are reported missing.
        assertEquals(setOf(SemanticMissingField.DATE, SemanticMissingField.TIME), SemanticReminderParser.parse("下星期三8点提醒我开会").missingFields)
    }

    @Test
    fun repeatingTextsGiveTheirRule() {
        val daily = SemanticReminderParser.parse("每天早上8点提醒我吃药")
        // A daily rule here has interval 1 and every other field at its default.
        assertEquals(RepeatRule(RepeatFrequency.DAILY, interval = 1), daily.repeatRule)
        assertEquals(listOf(8, 0), listOf(daily.hour, daily.minute))
        assertEquals("吃药", daily.content)

        val weekly = SemanticReminderParser.parse("每周一三晚上7点提醒我倒垃圾")
        // "每周一三" lists two weekdays, giving the set {1, 3}, and "晚上7点" gives hour 19.
        assertEquals(setOf(1, 3), weekly.repeatRule.weekdays)
        assertEquals(RepeatFrequency.WEEKLY, weekly.repeatRule.frequency)
        assertEquals(19, weekly.hour)

        val monthly = SemanticReminderParser.parse("每月1号和15号上午9点提醒我交房租")
        assertEquals(RepeatFrequency.MONTHLY, monthly.repeatRule.frequency)
        // "1号和15号" gives month days {1, 15}.
        assertEquals(setOf(1, 15), monthly.repeatRule.monthDays)
        assertEquals(listOf(9, 0), listOf(monthly.hour, monthly.minute))
        assertEquals("交房租", monthly.content)
    }

    @Test
    fun repeatsReadMinutesWithoutFenAndHalfPast() {
        val weekly = SemanticReminderParser.parse("每周二晚上9点30提醒我服药")
        // "9点30" without "分" still gives 30 minutes, and "晚上" moves 9 to 21.
        assertEquals(listOf(21, 30), listOf(weekly.hour, weekly.minute))
        val yearly = SemanticReminderParser.parse("每年3月8日上午10点半提醒我买花")
        // The yearly form keeps month 3 and day 8, and "10点半" gives 10:30.
        assertEquals(listOf(3, 8, 10, 30), listOf(yearly.month, yearly.dayOfMonth, yearly.hour, yearly.minute))
    }

    @Test
    fun aWeekdayWithATimeKeepsThatTime() {
        // The weekday rule without a time must not take it and fire at 09:00.
        val semantic = SemanticReminderParser.parse("周五下午3点提醒我交报告")
        // A lone weekday with a time and no "每" is no semantic repeat. ReminderTextParser instead
        // reports WEEKLY with weekday 5 at hour 15.
        assertEquals(RepeatFrequency.NONE, semantic.repeatRule.frequency)
        val parsed = ReminderTextParser.parse("周五下午3点提醒我交报告")
        assertEquals(RepeatType.WEEKLY, parsed.repeatType)
        assertEquals(listOf(5, 15), listOf(parsed.weekday, parsed.hour))

        val withoutTime = SemanticReminderParser.parse("每周三提醒我浇花")
        assertEquals(setOf(3), withoutTime.repeatRule.weekdays)
        // A weekly rule with no time defaults to hour 9.
        assertEquals(9, withoutTime.hour)

        // A weekday in a daily reminder's task is no weekly rule.
        val daily = SemanticReminderParser.parse("每天8点提醒我写周五的周报")
        assertEquals(RepeatRule(RepeatFrequency.DAILY, interval = 1), daily.repeatRule)
        // The rule stays daily and keeps the stated hour 8.
        assertEquals(8, daily.hour)
    }

    @Test
    fun textWithoutATimeAsksForOne() {
        val parsed = ReminderTextParser.parse("提醒我交房租")
        // Without any time, parsing fails but keeps the content so the user only has to pick a
        // time.
        assertFalse(parsed.success)
        assertTrue(parsed.needsManualTime)
        assertEquals("交房租", parsed.content)
        val semantic = SemanticReminderParser.parse("提醒我交房租")
        assertTrue(semantic.needsManualTime)
        assertEquals(setOf(SemanticMissingField.TIME), semantic.missingFields)
        // A time with no task still needs manual entry.
        assertTrue(SemanticReminderParser.parse("每天8点提醒我").needsManualTime)
    }
}
