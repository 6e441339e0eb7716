/*
 * Turns a spoken Chinese reminder sentence into a StructuredReminderIntent that holds the reminder
 * content, a repeat rule, time fields and flags saying what the user still has to supply. parse
 * first normalizes the text and cuts out the content after the reminder keyword. It then tries the
 * pattern fields one after another against the whole normalized text, and the first that matches
 * builds the result. Captured numbers go through chineseNumberToInt, and an hour with its period
 * word goes through normalizeHour. Text that matches no pattern gets a failed intent asking for a
 * time, or for a date and a time when it names next week.
 */
package com.prironia.app.core.time

object SemanticReminderParser {
    /**
     * Spliced into bracket classes, so it covers ASCII digits and the Chinese numerals up to 十; 零
     * is not in the set, so the patterns never capture it.
     */
    private const val NUMBER_CHARS = "0-9一二两三四五六七八九十"
    private const val TIME_PERIODS = "早上|上午|中午|下午|晚上|凌晨"

    /**
     * Group 1 holds the whole day list with its 号/日 and joining words, group 2 the optional
     * period, group 3 the hour and group 4 the minute digits or 半. "每月1号和15号下午3点半" gives "1号和15号",
     * "下午", "3" and "半".
     */
    private val monthlyPattern = Regex(
        "每(?:个)?月\\s*((?:[$NUMBER_CHARS]{1,3}\\s*[号日]\\s*(?:和|及|跟|与|、|,|，)?\\s*)+)\\s*($TIME_PERIODS)?\\s*([$NUMBER_CHARS]{1,2})\\s*点(?:(\\d{1,2}|半)分?)?"
    )
    /**
     * Group 1 may hold several weekdays in a row: "每周一三五早上8点" captures "一三五", which parse turns
     * into {1, 3, 5} with hour 8.
     */
    private val weeklyPattern = Regex(
        "每周\\s*([一二三四五六日天]+)\\s*($TIME_PERIODS)?\\s*([$NUMBER_CHARS]{1,2})\\s*点(?:(\\d{1,2}|半)分?)?"
    )
    /**
     * 每 is optional, so "周三" also yields a weekly repeat; "下周三" is one day of next week and is
     * left to the 下周 fallback in parse. A weekday followed by a time of day is left to the rules
     * that read the time.
     */
    private val weeklyWithoutTimePattern = Regex(
        "(?<!下)(?:每|每个)?(?:周|星期|礼拜)\\s*([一二三四五六日天]+)(?![一二三四五六日天]*\\s*(?:$TIME_PERIODS)?\\s*[$NUMBER_CHARS]{1,2}\\s*[点时:：])"
    )
    /**
     * Groups sit one lower than in the monthly form: 1 is the period, 2 the hour, 3 the minute.
     */
    private val dailyPattern = Regex(
        "每天\\s*($TIME_PERIODS)?\\s*([$NUMBER_CHARS]{1,2})\\s*点(?:(\\d{1,2}|半)分?)?"
    )
    /**
     * A number must come before 天, so plain "每天" never matches here; "每隔两天晚上9点" gives interval 2
     * and hour 21.
     */
    private val dayIntervalPattern = Regex(
        "每\\s*(?:隔|过)?\\s*([$NUMBER_CHARS]{1,3})\\s*天\\s*($TIME_PERIODS)?\\s*([$NUMBER_CHARS]{1,2})\\s*点(?:(\\d{1,2}|半)分?)?"
    )
    /**
     * The whole time of day sits in optional group 3, so "每年3月8日" alone still matches; groups 4 to
     * 6 (period, hour, minute) then hold empty strings.
     */
    private val yearlyPattern = Regex(
        "每年\\s*([$NUMBER_CHARS]{1,2})\\s*月\\s*([$NUMBER_CHARS]{1,2})\\s*[日号]\\s*(?:(($TIME_PERIODS)?\\s*([$NUMBER_CHARS]{1,2})\\s*点(?:(\\d{1,2}|半)分?)?))?"
    )
    /**
     * "从早上8点开始每隔2小时" gives period "早上", start hour "8" in group 2 and interval "2" in group 4.
     */
    private val explicitHourlyIntervalPattern = Regex(
        "从\\s*($TIME_PERIODS)?\\s*([$NUMBER_CHARS]{1,2})\\s*点(?:(\\d{1,2}|半)分?)?\\s*(?:开始|起)\\s*每\\s*(?:隔\\s*)?([$NUMBER_CHARS]{1,3})\\s*(?:个\\s*)?小时"
    )
    /**
     * 个 is optional, so "每3小时" and "每隔3个小时" both capture "3".
     */
    private val hourlyIntervalPattern = Regex(
        "每\\s*(?:隔|过)?\\s*([$NUMBER_CHARS]{1,3})\\s*个?\\s*小时"
    )
    private val minuteIntervalPattern = Regex(
        "每\\s*(?:隔|过)?\\s*([$NUMBER_CHARS]{1,3})\\s*(?:个\\s*)?分钟"
    )

    /**
     * Patterns run on the whole normalized text, not only the content, so time words placed before
     * 提醒我 still count. The order of the checks decides which rule wins when several match, since
     * each branch returns at once.
     */
    fun parse(rawText: String?): StructuredReminderIntent {
        val normalized = normalize(rawText)
        // When nothing is left after the keyword, parse stops here with CONTENT missing, even if
        // the text holds a valid time.
        val content = extractContent(normalized)
        if (content.isBlank()) {
            return StructuredReminderIntent(
                success = false,
                content = "",
                repeatRule = RepeatRule.none(),
                hour = null,
                minute = null,
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = true,
                needsManualTime = true,
                confidence = SemanticParseConfidence.LOW,
                missingFields = setOf(SemanticMissingField.CONTENT)
            )
        }

        monthlyPattern.find(normalized)?.let { match ->
            val days = parseDayList(match.groupValues[1])
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(frequency = RepeatFrequency.MONTHLY, monthDays = days),
                hour = normalizeHour(chineseNumberToInt(match.groupValues[3]), match.groupValues[2]),
                minute = optionalMinute(match.groupValues.getOrNull(4)),
                month = null,
                dayOfMonth = days.firstOrNull(),
                startDelayMinutes = null,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        weeklyPattern.find(normalized)?.let { match ->
            val days = match.groupValues[1].mapNotNull(::weekdayNumber).toSet()
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(frequency = RepeatFrequency.WEEKLY, weekdays = days),
                hour = normalizeHour(chineseNumberToInt(match.groupValues[3]), match.groupValues[2]),
                minute = optionalMinute(match.groupValues.getOrNull(4)),
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        // Weekday given without a time of day: defaults to 9:00. A weekday that a daily, interval or
        // yearly reminder names ("每天8点提醒我写周五的周报") is left to the patterns below.
        weeklyWithoutTimePattern.find(normalized)?.takeUnless {
            // The 从…开始每…小时 form needs no entry in this list, because its 每…小时 tail always matches
            // hourlyIntervalPattern.
            listOf(dayIntervalPattern, dailyPattern, yearlyPattern, hourlyIntervalPattern, minuteIntervalPattern)
                .any { pattern -> pattern.containsMatchIn(normalized) }
        }?.let { match ->
            val days = match.groupValues[1].mapNotNull(::weekdayNumber).toSet()
            return StructuredReminderIntent(
                success = days.isNotEmpty(),
                content = content,
                repeatRule = RepeatRule(frequency = RepeatFrequency.WEEKLY, weekdays = days),
                hour = 9,
                minute = 0,
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = days.isEmpty(),
                needsManualTime = false,
                confidence = if (days.isNotEmpty()) SemanticParseConfidence.HIGH else SemanticParseConfidence.LOW,
                missingFields = emptySet()
            )
        }
        // The number before 天 becomes the repeat interval in days. Hour and minute are read as in
        // the daily rule, with group numbers one higher.
        dayIntervalPattern.find(normalized)?.let { match ->
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(
                    frequency = RepeatFrequency.DAILY,
                    interval = chineseNumberToInt(match.groupValues[1])
                ),
                hour = normalizeHour(chineseNumberToInt(match.groupValues[3]), match.groupValues[2]),
                minute = optionalMinute(match.groupValues.getOrNull(4)),
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        dailyPattern.find(normalized)?.let { match ->
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(frequency = RepeatFrequency.DAILY, interval = 1),
                hour = normalizeHour(chineseNumberToInt(match.groupValues[2]), match.groupValues[1]),
                minute = optionalMinute(match.groupValues.getOrNull(3)),
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        // "每年3月8日提醒我交保险" gives month 3 and day 8, which also go into the repeat rule as
        // one-element sets.
        yearlyPattern.find(normalized)?.let { match ->
            val month = chineseNumberToInt(match.groupValues[1])
            val day = chineseNumberToInt(match.groupValues[2])
            // Indices 4 and 5 always exist in groupValues; when the optional time part did not
            // match they hold empty strings.
            val timePeriod = match.groupValues.getOrNull(4).orEmpty()
            val hourText = match.groupValues.getOrNull(5).orEmpty()
            // Without an hour the intent still succeeds, but hour stays null, confidence drops to
            // MEDIUM and TIME is reported missing; minute still comes out 0 from the empty group.
            val requiresExactTimeInput = hourText.isBlank()
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(
                    frequency = RepeatFrequency.YEARLY,
                    monthDays = setOf(day),
                    months = setOf(month)
                ),
                hour = if (requiresExactTimeInput) null else normalizeHour(chineseNumberToInt(hourText), timePeriod),
                minute = optionalMinute(match.groupValues.getOrNull(6)),
                month = month,
                dayOfMonth = day,
                startDelayMinutes = null,
                needsUserConfirmation = false,
                needsManualTime = requiresExactTimeInput,
                confidence = if (requiresExactTimeInput) SemanticParseConfidence.MEDIUM else SemanticParseConfidence.HIGH,
                missingFields = if (requiresExactTimeInput) setOf(SemanticMissingField.TIME) else emptySet()
            )
        }
        // Must run before hourlyIntervalPattern, which would also match the "每隔2小时" tail and lose
        // the start hour. Here the start time fills hour and minute, and no start delay is set.
        explicitHourlyIntervalPattern.find(normalized)?.let { match ->
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(
                    frequency = RepeatFrequency.HOURLY,
                    interval = chineseNumberToInt(match.groupValues[4])
                ),
                hour = normalizeHour(chineseNumberToInt(match.groupValues[2]), match.groupValues[1]),
                minute = optionalMinute(match.groupValues.getOrNull(3)),
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        // A captured 0 becomes 1. The start delay is one full interval in minutes: "每隔2小时" gives
        // interval 2 and startDelayMinutes 120.
        hourlyIntervalPattern.find(normalized)?.let { match ->
            val hours = chineseNumberToInt(match.groupValues[1]).coerceAtLeast(1)
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(frequency = RepeatFrequency.HOURLY, interval = hours),
                hour = null,
                minute = null,
                month = null,
                dayOfMonth = null,
                startDelayMinutes = hours * 60,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        // Same scheme as the hourly rule without the conversion: "每15分钟" gives interval 15 and
        // startDelayMinutes 15.
        minuteIntervalPattern.find(normalized)?.let { match ->
            val minutes = chineseNumberToInt(match.groupValues[1]).coerceAtLeast(1)
            return StructuredReminderIntent(
                success = true,
                content = content,
                repeatRule = RepeatRule(frequency = RepeatFrequency.MINUTELY, interval = minutes),
                hour = null,
                minute = null,
                month = null,
                dayOfMonth = null,
                startDelayMinutes = minutes,
                needsUserConfirmation = false,
                needsManualTime = false,
                confidence = SemanticParseConfidence.HIGH,
                missingFields = emptySet()
            )
        }
        // Reached when no weekday and time follow 周/星期/礼拜. A relative week still needs both a
        // date and a time.
        if (normalized.contains("下周") || normalized.contains("下星期") || normalized.contains("下礼拜")) {
            // Unlike the final fallback, this result reports DATE as missing as well as TIME.
            return StructuredReminderIntent(
                success = false,
                content = content,
                repeatRule = RepeatRule.none(),
                hour = null,
                minute = null,
                month = null,
                dayOfMonth = null,
                startDelayMinutes = null,
                needsUserConfirmation = true,
                needsManualTime = true,
                confidence = SemanticParseConfidence.LOW,
                missingFields = setOf(SemanticMissingField.DATE, SemanticMissingField.TIME)
            )
        }
        // Content exists, but no rule produced a schedule.
        return StructuredReminderIntent(
            success = false,
            content = content,
            repeatRule = RepeatRule.none(),
            hour = null,
            minute = null,
            month = null,
            dayOfMonth = null,
            startDelayMinutes = null,
            needsUserConfirmation = true,
            needsManualTime = true,
            confidence = SemanticParseConfidence.LOW,
            missingFields = setOf(SemanticMissingField.TIME)
        )
    }

    /**
     * Null becomes an empty string. Quote marks and both ASCII and full-width commas are removed
     * before any pattern runs, so "1号，15号" reaches monthlyPattern as "1号15号"; 、 and 。 stay.
     */
    private fun normalize(rawText: String?): String {
        return (rawText ?: "")
            .replace("“", "")
            .replace("”", "")
            .replace("\"", "")
            .replace("，", "")
            .replace(",", "")
            .trim()
    }

    // Takes the text after the reminder keyword and strips leading punctuation and trailing filler words
    private fun extractContent(normalized: String): String {
        // 提醒我 is checked first so that its 我 does not end up at the start of the content.
        val afterKeyword = if (normalized.contains("提醒我")) {
            normalized.substringAfter("提醒我")
        } else {
            // Without either keyword, substringAfter returns its default, the whole text, so
            // "每天8点喝水" keeps its timing words as content.
            normalized.substringAfter("提醒", normalized)
        }
        // Filler words are removed only as a run at the very end: "提醒我 喝水嗯嗯那个。" gives "喝水".
        // Without a filler word the regex leaves trailing punctuation, and trimEnd then turns
        // "喝水！" into "喝水".
        return afterKeyword
            .replace(Regex("^[，,。.\\s]+"), "")
            .replace(
                Regex("(?:[，,。.!！？、\\s]*(?:嗯+|啊+|哦+|呃+|额+|那个|就是))+[，,。.!！？、\\s]*$"),
                ""
            )
            .trimEnd('，', ',', '。', '.', '!', '！', '?', '？', '、')
            .trim()
    }

    // Converts a 12-hour spoken time with a period word to a 24-hour value
    private fun normalizeHour(hour: Int, timePeriod: String?): Int {
        // "下午3点" gives 15 and "中午1点" gives 13. "中午12点" stays 12, "凌晨12点" and "晚上12点" give 0,
        // and 早上/上午 hours are unchanged.
        return when {
            (timePeriod == "下午" || timePeriod == "晚上") && hour in 1..11 -> hour + 12
            // "中午11点" stays 11 because only 1 to 10 are shifted. Hours outside 1..12, such as
            // "下午15点", pass through unchanged, and a missing period arrives as an empty string and
            // lands in else.
            timePeriod == "中午" && hour in 1..10 -> hour + 12
            (timePeriod == "凌晨" || timePeriod == "晚上") && hour == 12 -> 0
            else -> hour
        }
    }

    /**
     * Minute groups match only ASCII digits or 半, so toInt sees at most two digits and 半 gives 30.
     * An empty or absent group gives 0.
     */
    private fun optionalMinute(raw: String?): Int {
        return raw?.takeIf { it.isNotBlank() }?.let { if (it == "半") 30 else it.toInt() } ?: 0
    }

    /**
     * Only the numbers are read; 号, 日 and joining words are skipped and repeats collapse:
     * "三十一号和1号和1号" gives {31, 1}.
     */
    private fun parseDayList(rawDays: String): Set<Int> {
        return Regex("[$NUMBER_CHARS]{1,3}")
            .findAll(rawDays)
            .map { chineseNumberToInt(it.value) }
            .toSet()
    }

    /**
     * Maps Monday to 1 through Sunday to 7, with both 日 and 天 read as Sunday. Any other character
     * gives null, which mapNotNull drops.
     */
    private fun weekdayNumber(value: Char): Int? {
        return when (value) {
            '一' -> 1
            '二' -> 2
            '三' -> 3
            '四' -> 4
            '五' -> 5
            '六' -> 6
            '日', '天' -> 7
            else -> null
        }
    }

    /**
     * ASCII digits go straight through toIntOrNull, so "15" gives 15. Chinese numerals follow the
     * 十 rules below, and empty text gives 0.
     */
    internal fun chineseNumberToInt(raw: String): Int {
        raw.toIntOrNull()?.let { return it }
        val digits = mapOf(
            '零' to 0,
            '一' to 1,
            '二' to 2,
            '两' to 2,
            '三' to 3,
            '四' to 4,
            '五' to 5,
            '六' to 6,
            '七' to 7,
            '八' to 8,
            '九' to 9
        )
        if (raw == "十") return 10
        if (raw.startsWith("十")) {
            // "十五" gives 15; an unknown last character adds nothing.
            return 10 + (digits[raw.last()] ?: 0)
        }
        if (raw.endsWith("十")) {
            // "三十" gives 30; an unknown first character counts as one ten.
            return (digits[raw.first()] ?: 1) * 10
        }
        // "二十三" splits into "二" and "三" and gives 23.
        if (raw.contains("十")) {
            val pieces = raw.split("十")
            val tens = pieces.getOrNull(0)?.firstOrNull()?.let { digits[it] } ?: 1
            val ones = pieces.getOrNull(1)?.firstOrNull()?.let { digits[it] } ?: 0
            return tens * 10 + ones
        }
        // Without 十 only the first character is read, so "七" gives 7 and an unknown character
        // gives 0.
        return raw.firstOrNull()?.let { digits[it] } ?: 0
    }
}
