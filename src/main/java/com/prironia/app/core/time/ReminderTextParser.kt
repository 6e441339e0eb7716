/*
 * Turns free-form Chinese reminder text into a ParsedReminder that holds the reminder content, an
 * urgency level and either a relative delay, an absolute day and time, or a repeat rule. parse
 * first normalizes the text. It takes the content after the trigger word and picks the level from
 * keywords in that content. It then tries the patterns in a fixed order and returns the first hit,
 * so earlier patterns win over later ones. The helpers below turn Chinese numerals into numbers,
 * move hours according to the period of day and work out the minute. If nothing matches, the
 * result asks for the time to be set by hand.
 */
package com.prironia.app.core.time

import com.prironia.app.core.model.ParsedReminder
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType

object ReminderTextParser {
    /**
     * The character classes built from this include 半, so a 半 can land in a number or minute
     * group; numberToInt maps it to 0 and optionalMinute handles it apart.
     */
    private const val NUMBER_CHARS = "0-9零一二两三四五六七八九十半"
    private const val TIME_PERIODS = "凌晨|清晨|早上|上午|中午|下午|傍晚|晚上|深夜|午夜|半夜"
    /**
     * This is checked before any explicit time, so "等一下8点开会" still gives a 5-minute delay.
     */
    private val casualImmediatePattern = Regex("一会儿|马上|等一会|等会儿|等一下")
    /**
     * Every part is optional, so a match can be empty or carry no unit. compoundRelative takes the
     * first match that holds a number, wherever it starts, and rejects the rest.
     */
    private val compoundRelativePattern = Regex(
        """(?:再过|过)?\s*(?:([$NUMBER_CHARS]{1,3})\s*天)?\s*(?:([$NUMBER_CHARS]{1,3})\s*(?:个半|个\s*)?(?:小时|钟头))?\s*(?:([$NUMBER_CHARS]{1,3})\s*(?:分钟|分)(?!钟))?\s*(?:([$NUMBER_CHARS]{1,3})\s*秒)?\s*(?:后|之后|以后)?"""
    )
    private val halfHourPattern = Regex("""(?:再过|过)?\s*半\s*(?:个\s*)?小时(?:后|之后)?""")
    /**
     * The lookbehind refuses a number that follows a digit, 点, 时 or colon, so the 20 in "3点20分" is
     * not read as a delay.
     */
    private val relativeMinutesPattern = Regex(
        """(?:再过|过)?\s*(?<![${NUMBER_CHARS}点时:：])([$NUMBER_CHARS]{1,3})\s*(?:个\s*)?(?:分钟|分)(?!钟)(?:后|之后)?"""
    )
    /**
     * Only 小时 counts here; 钟头 is read only by the compound pattern.
     */
    private val relativeHoursPattern = Regex(
        """(?:再过|过)?\s*([$NUMBER_CHARS]{1,3})\s*(?:个\s*)?小时(?:后|之后)?"""
    )
    /**
     * When the text is "8点半", the minute group captures the 半 itself, because 半 is a number
     * character and the first alternative is tried first.
     */
    private val tomorrowTimePattern = Regex(
        """(明天|明晚)\s*($TIME_PERIODS)?\s*([$NUMBER_CHARS]{1,3})\s*(?:点|时)(?:钟)?\s*(?:([$NUMBER_CHARS]{1,3})\s*分?|半)?"""
    )
    private val dailyPattern = Regex(
        """(?:每天|每日|天天)\s*($TIME_PERIODS)?\s*([$NUMBER_CHARS]{1,3})\s*(?:点|时)(?:钟)?\s*(?:([$NUMBER_CHARS]{1,3})\s*分?|半)?"""
    )
    private val weeklyPattern = Regex(
        """(?:每|每个)?(?:周|星期|礼拜)([一二三四五六日天])\s*($TIME_PERIODS)?\s*([$NUMBER_CHARS]{1,3})\s*(?:点|时)(?:钟)?\s*(?:([$NUMBER_CHARS]{1,3})\s*分?|半)?"""
    )
    private val yearlyPattern = Regex(
        """每年\s*([$NUMBER_CHARS]{1,3})\s*月\s*([$NUMBER_CHARS]{1,3})\s*[日号]"""
    )
    /**
     * The colon form puts its minutes in group 5 and the 点 form puts them in group 4; parse reads
     * group 5 first.
     */
    private val absoluteTimePattern = Regex(
        """(?:(今天|今晚|明天|明晚|后天|大后天)\s*)?($TIME_PERIODS)?\s*([$NUMBER_CHARS]{1,3})\s*(?:(?:点|时)(?:钟)?\s*(?:([$NUMBER_CHARS]{1,3})\s*分?|半)?|[:：]\s*([0-9]{1,2}))"""
    )

    @JvmStatic
    fun parse(rawText: String?): ParsedReminder {
        // Content and level are worked out before any matching, so every result carries them,
        // failures included.
        val normalized = normalize(rawText)
        val content = extractContent(normalized)
        val defaultLevel = recommendLevel(content)

        if (casualImmediatePattern.containsMatchIn(normalized)) {
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.RELATIVE,
                repeatType = RepeatType.NONE,
                level = defaultLevel,
                minutesFromNow = 5
            )
        }

        // This has to run before the single-unit patterns: for "1小时20分钟后", relativeMinutesPattern
        // alone would give 20, while this sums the units to 80.
        compoundRelative(normalized)?.let { delay ->
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.RELATIVE,
                repeatType = RepeatType.NONE,
                level = defaultLevel,
                minutesFromNow = delay
            )
        }
        // Reached only when compoundRelative returned null, for example when a clock time with
        // minutes is also present.
        halfHourPattern.find(normalized)?.let {
            return ParsedReminder(true, false, content, ScheduleType.RELATIVE, RepeatType.NONE, defaultLevel, minutesFromNow = 30)
        }

        relativeMinutesPattern.find(normalized)?.let {
            val minutes = numberToInt(it.groupValues[1])
            return ParsedReminder(true, false, content, ScheduleType.RELATIVE, RepeatType.NONE, defaultLevel, minutesFromNow = minutes)
        }
        // "两小时后" gives 2 × 60 = 120.
        relativeHoursPattern.find(normalized)?.let {
            val hours = numberToInt(it.groupValues[1])
            return ParsedReminder(true, false, content, ScheduleType.RELATIVE, RepeatType.NONE, defaultLevel, minutesFromNow = hours * 60)
        }

        // "明晚8点" has no explicit period, so impliedPeriod supplies 晚上, the hour becomes 20 and
        // dayOffset is 1.
        tomorrowTimePattern.find(normalized)?.let { match ->
            val period = impliedPeriod(match.groupValues[1], match.groupValues[2])
            val hour = normalizeHour(numberToInt(match.groupValues[3]), period)
            val minute = optionalMinute(match.groupValues.getOrNull(4), match.value)
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.ABSOLUTE,
                repeatType = RepeatType.NONE,
                level = defaultLevel,
                dayOffset = dayOffset(match.groupValues[1]),
                hour = hour,
                minute = minute
            )
        }

        dailyPattern.find(normalized)?.let { match ->
            val hour = normalizeHour(numberToInt(match.groupValues[2]), match.groupValues[1])
            val minute = optionalMinute(match.groupValues.getOrNull(3), match.value)
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = RepeatType.DAILY,
                level = defaultLevel,
                hour = hour,
                minute = minute
            )
        }

        // The 每 prefix is optional, so a plain "周三下午3点" is also taken as a weekly repeat.
        weeklyPattern.find(normalized)?.let { match ->
            // 下周三 is one day of next week, not a repeat; its date is left to the user to set.
            if (normalized.getOrNull(match.range.first - 1) == '下') return ParsedReminder(false, true, content, ScheduleType.UNKNOWN, RepeatType.NONE, defaultLevel)
            val hour = normalizeHour(numberToInt(match.groupValues[3]), match.groupValues[2])
            val minute = optionalMinute(match.groupValues.getOrNull(4), match.value)
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = RepeatType.WEEKLY,
                level = defaultLevel,
                hour = hour,
                minute = minute,
                weekday = weekdayNumber(match.groupValues[1])
            )
        }

        // The yearly rule has no time group and always fires at 9:00.
        yearlyPattern.find(normalized)?.let { match ->
            val month = numberToInt(match.groupValues[1])
            val day = numberToInt(match.groupValues[2])
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = RepeatType.YEARLY,
                level = defaultLevel,
                hour = 9,
                minute = 0,
                month = month,
                dayOfMonth = day
            )
        }

        // Last pattern tried. For "今晚8:30", group 3 is 8 and group 5 is 30, and 今晚 implies 晚上, so
        // the result is 20:30 with day offset 0.
        absoluteTimePattern.find(normalized)?.let { match ->
            val period = impliedPeriod(match.groupValues[1], match.groupValues[2])
            val hour = normalizeHour(numberToInt(match.groupValues[3]), period)
            val minute = optionalMinute(match.groupValues.getOrNull(5)?.takeIf(String::isNotBlank) ?: match.groupValues.getOrNull(4), match.value)
            return ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.ABSOLUTE,
                repeatType = RepeatType.NONE,
                level = defaultLevel,
                dayOffset = dayOffset(match.groupValues[1]),
                hour = hour,
                minute = minute
            )
        }

        // needsManualTime set with ScheduleType.UNKNOWN means the caller must ask the user for the
        // time.
        return ParsedReminder(false, true, content, ScheduleType.UNKNOWN, RepeatType.NONE, defaultLevel)
    }

    /**
     * Null becomes an empty string. The full-width colon is rewritten to ASCII, so the later
     * ：alternatives never see it after this step.
     */
    private fun normalize(rawText: String?): String = (rawText ?: "")
        .replace("“", "").replace("”", "").replace("\"", "")
        .replace("：", ":").replace("，", "").replace(",", "").replace("。", "").trim()

    /**
     * Only the text after the first 提醒我, or else after 提醒, is kept; a blank remainder falls back
     * to the whole text.
     */
    private fun extractContent(text: String): String {
        val withoutTrigger = when {
            text.contains("提醒我") -> text.substringAfter("提醒我")
            text.contains("提醒") -> text.substringAfter("提醒")
            else -> text
        }.trim()
        var content = cleanContent(withoutTrigger.ifBlank { text })
        // A second pass strips prefixes exposed by the first pass. For "明天去开会", the first pass
        // removes only 明天 and leaves "去开会", which is checked for a leading 去 before 明天 is gone;
        // the second pass then yields "开会".
        content = cleanContent(content.ifBlank { text })
        return content.trim()
    }

    /**
     * Strong words are checked first, so content with both strong and weak words is STRONG.
     */
    private fun recommendLevel(content: String): ReminderLevel {
        val strong = listOf("关火", "煤气", "吃药", "服药", "复诊", "接孩子", "缴费", "客户回访")
        val weak = listOf("生日", "祝福", "纪念日")
        return when {
            strong.any(content::contains) -> ReminderLevel.STRONG
            weak.any(content::contains) -> ReminderLevel.WEAK
            else -> ReminderLevel.MEDIUM
        }
    }

    /**
     * For example, "下午3" gives 15, "中午1" gives 13, "深夜11" gives 23, "中午12" stays 12 and "凌晨12"
     * or "晚上12" gives 0. Hours outside these ranges are kept as given.
     */
    private fun normalizeHour(rawHour: Int, period: String): Int = when {
        period in listOf("下午", "傍晚", "晚上") && rawHour in 1..11 -> rawHour + 12
        // 深夜 with 1 to 8 stays unchanged, so "深夜2" means 2 o'clock.
        period == "深夜" && rawHour in 9..11 -> rawHour + 12
        period == "中午" && rawHour in 1..10 -> rawHour + 12
        period in listOf("凌晨", "午夜", "半夜", "晚上", "深夜") && rawHour == 12 -> 0
        else -> rawHour
    }

    /**
     * An empty or unlisted word such as 今晚 gives offset 0.
     */
    private fun dayOffset(dayWord: String): Int = when (dayWord) {
        "今天" -> 0
        "明天", "明晚" -> 1
        "后天" -> 2
        "大后天" -> 3
        else -> 0
    }

    /**
     * An explicit period always overrides the one implied by 今晚 or 明晚.
     */
    private fun impliedPeriod(dayWord: String, explicitPeriod: String): String = when {
        explicitPeriod.isNotBlank() -> explicitPeriod
        dayWord == "今晚" || dayWord == "明晚" -> "晚上"
        else -> ""
    }

    /**
     * A 半 ending the match gives 30 when no minute digits were captured, so "8点半" becomes 8:30
     * and "半夜12点" stays on the hour.
     */
    private fun optionalMinute(minuteText: String?, wholeMatch: String): Int = when {
        // A captured 半 is excluded here so it reaches the endsWith check and becomes 30 rather
        // than 0.
        !minuteText.isNullOrBlank() && minuteText != "半" -> numberToInt(minuteText)
        wholeMatch.endsWith("半") -> 30
        else -> 0
    }

    /**
     * An unknown weekday character falls back to Monday.
     */
    private fun weekdayNumber(value: String): Int = when (value) {
        "一" -> 1
        "二" -> 2
        "三" -> 3
        "四" -> 4
        "五" -> 5
        "六" -> 6
        "日", "天" -> 7
        else -> 1
    }

    /**
     * Arabic digits are parsed directly; anything else goes through the Chinese digit map, and
     * unknown characters count as 0.
     */
    private fun numberToInt(text: String): Int {
        if (text == "半") return 0
        text.toIntOrNull()?.let { return it }
        val digits = mapOf(
            '零' to 0, '一' to 1, '二' to 2, '两' to 2,
            '三' to 3, '四' to 4, '五' to 5, '六' to 6,
            '七' to 7, '八' to 8, '九' to 9
        )
        return when {
            text == "十" -> 10
            // "十五" gives 10 + 5 = 15.
            text.startsWith("十") -> 10 + (digits[text.last()] ?: 0)
            // "二十" gives 20; a tens digit missing from the map counts as 1.
            text.endsWith("十") -> (digits[text.first()] ?: 1) * 10
            // "三十五" splits into "三" and "五", which gives 35.
            text.contains("十") -> {
                val parts = text.split("十")
                val tens = parts.getOrNull(0)?.firstOrNull()?.let(digits::get) ?: 1
                val ones = parts.getOrNull(1)?.firstOrNull()?.let(digits::get) ?: 0
                tens * 10 + ones
            }
            else -> text.firstOrNull()?.let(digits::get) ?: 0
        }
    }

    /**
     * Only text before the trigger word is scanned. If a clock time with minutes is present, such
     * as "3点20分" or "3:20分", this returns null so the absolute patterns handle it. The lookbehind
     * on 时 keeps "1小时20分" relative.
     */
    private fun compoundRelative(text: String): Int? {
        val relevantText = text.substringBefore("提醒我").substringBefore("提醒")
        val trailingClockTime = Regex("""(?:[点:：]|(?<!小)时)\s*[${NUMBER_CHARS}]{1,3}\s*分""")
        if (trailingClockTime.containsMatchIn(relevantText)) return null
        // findAll is needed because the pattern can match empty text at position 0; the first
        // match with any captured group is used.
        val match = compoundRelativePattern.findAll(relevantText)
            .firstOrNull { found -> found.groupValues.drop(1).any(String::isNotEmpty) } ?: return null
        if (match.value.isBlank()) return null

        // A bare number with no unit, such as "三", is not a delay.
        val hasUnit = listOf("天", "小时", "钟头", "分钟", "分", "秒").any(match.value::contains)
        if (!hasUnit) return null

        val days = match.groupValues.getOrNull(1)?.takeIf(String::isNotBlank)?.let(::numberToInt) ?: 0
        val hours = match.groupValues.getOrNull(2)?.takeIf(String::isNotBlank)?.let(::numberToInt) ?: 0
        // "一个半小时" gives 60 + 30 = 90. "半小时" captures 半 as the hour, which numberToInt turns into
        // 0, and the half hour then adds 30.
        val hasHalfHour = match.value.contains("个半") || match.value.contains("半小时")
        val minutes = match.groupValues.getOrNull(3)?.takeIf(String::isNotBlank)?.let(::numberToInt) ?: 0
        val seconds = match.groupValues.getOrNull(4)?.takeIf(String::isNotBlank)?.let(::numberToInt) ?: 0
        // "2天3小时" gives 2 × MINUTES_PER_DAY + 180. When a half hour is present, seconds add
        // nothing.
        val total = days * QuietHours.MINUTES_PER_DAY + hours * 60 + minutes + when {
            hasHalfHour -> 30
            seconds > 0 -> 1  // any seconds count as one extra minute
            else -> 0
        }
        // A total of zero gives null, so the later patterns get a chance to match.
        return total.takeIf { it > 0 }
    }

    /**
     * Each step deletes one kind of scheduling wording, so that only the task text is left.
     */
    private fun cleanContent(raw: String): String {
        var t = raw.replace(Regex("^[，,。.\\s]+"), "")
        t = t.replace(Regex("(提醒我|提醒|记住|别忘了|记得|帮我|给我|我要|我想|你好|请|麻烦你|麻烦|能不能|可不可以)\\s*"), "")
        t = t.replace(Regex("^(去|再过|过)\\s*"), "")
        t = t.replace(Regex("(?:每天|每日|天天|每周|每星期|每礼拜|每月|每个月|每年|每年的)\\s*"), "")
        t = t.replace(Regex("(?:今天|今晚|明天|明晚|后天|大后天|下周|下星期|下礼拜)\\s*"), "")
        t = t.replace(Regex("(?:$TIME_PERIODS)\\s*"), "")
        // Removes clock times such as "8点半" or "3点整", which have already been read by parse.
        t = t.replace(Regex("[${NUMBER_CHARS}]{1,3}\\s*(?:点|时)(?:钟)?\\s*(?:[${NUMBER_CHARS}]{1,3}\\s*分?|半|整)?"), "")
        t = t.replace(Regex("[0-9]{1,2}\\s*[:：]\\s*[0-9]{1,2}"), "")
        // Removes durations such as "十分钟后", which compoundRelative or the relative patterns have
        // already read.
        t = t.replace(Regex("[${NUMBER_CHARS}]{1,3}\\s*(?:天|小时|钟头|分钟|分|秒)(?:后|之后|以后)?"), "")
        t = t.replace(Regex("半\\s*(?:个\\s*)?小时(?:后|之后|以后)?"), "")
        // Collapses runs of punctuation and spaces into a single space before the trailing fillers
        // are stripped.
        t = t.replace(Regex("[，,。.!！？、\\s]+"), " ")
        // Removes spoken fillers only at the end, repeatedly, so "吃药嗯那个" becomes "吃药".
        t = t.replace(Regex("(?:\\s*(?:嗯+|啊+|哦+|呃+|额+|那个|就是))+$"), "")
        return t.trim()
    }
}
