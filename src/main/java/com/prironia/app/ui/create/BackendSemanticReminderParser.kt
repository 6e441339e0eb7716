/*
 * Sends free-text reminder input to a backend parse endpoint and turns its JSON reply into a
 * ParsedReminder, returning null whenever the reply is rejected, incomplete or the call fails.
 * parse runs postParseRequest on the IO dispatcher, then hands the body to parseResponse.
 * parseResponse checks the reply, maps the repeat rule and level, resolves the hour and minute,
 * and then picks a branch by frequency. The injected clock and calendar factory feed both the
 * request's "now" field and the day-offset calculation, so one fixed time drives the request and
 * the local maths alike.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BackendSemanticReminderParser(
    private val baseUrl: String = com.prironia.app.BuildConfig.PRIRONIA_BACKEND_BASE_URL,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val calendarFactory: () -> Calendar = { Calendar.getInstance() },
) : SemanticCorrectionParser {
    // localParsed is not read here. Blank text returns null without any network call. runCatching
    // turns a network error, a timeout or a JSON error into null; a non-2xx reply gives an empty
    // body, and JSONObject("") throws, so that also ends as null.
    override suspend fun parse(text: String, localParsed: ParsedReminder): ParsedReminder? {
        if (text.isBlank()) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val response = postParseRequest(text)
                parseResponse(response)
            }.getOrNull()
        }
    }

    // Being public and outside runCatching, this throws JSONException on a malformed body when
    // called directly. It rejects a reply unless ok is true, status is "parsed", confidence is at
    // least 0.60 (0.59 fails, 0.60 passes), draft exists without needs_confirmation, and the
    // content is non-blank after trimming.
    fun parseResponse(body: String): ParsedReminder? {
        val root = JSONObject(body)
        if (!root.optBoolean("ok", false)) return null
        if (root.optString("status") != "parsed") return null
        val confidence = root.optDouble("confidence", 0.0)
        if (confidence < MIN_CONFIDENCE) return null
        val draft = root.optJSONObject("draft") ?: return null
        if (draft.optBoolean("needs_confirmation", false)) return null
        val content = draft.optString("content").trim()
        if (content.isBlank()) return null

        // A missing repeat_rule becomes frequency "none", which sends the draft down the one-off
        // branch.
        val repeatRuleJson = draft.optJSONObject("repeat_rule") ?: JSONObject().put("frequency", "none")
        val mapped = repeatRuleFromJson(repeatRuleJson)
        val level = levelFromBackend(draft.optString("level"))
        val remindTime = draft.optString("remind_time").takeIf { it.isNotBlank() }
        val timeOfDay = repeatRuleJson.optString("time_of_day").takeIf { it.isNotBlank() }
        // Prefer the absolute remind time; fall back to the rule's time of day.
        val timeFromReminder = remindTime?.let { hourMinuteFromIso(it) }
        val timeFromRule = timeOfDay?.let { hourMinuteFromTimeOfDay(it) }
        val time = timeFromReminder ?: timeFromRule

        // Every branch ends in takeIf, so a reply whose time could be found in neither source
        // yields null, not a reminder without an hour.
        return when (mapped.frequency) {
            RepeatFrequency.NONE -> {
                // The offset is 0 when remind_time is absent or unparseable; the hour then comes
                // from time_of_day.
                val dayOffset = remindTime?.let { dayOffsetFromIso(it) } ?: 0
                ParsedReminder(
                    success = true,
                    needsManualTime = false,
                    content = content,
                    scheduleType = ScheduleType.ABSOLUTE,
                    repeatType = RepeatType.NONE,
                    level = level,
                    dayOffset = dayOffset,
                    hour = time?.first,
                    minute = time?.second ?: 0,
                ).takeIf { it.hour != null }
            }
            // Only an interval of 1 maps to RepeatType.DAILY; "every 2 days" gives
            // RepeatType.NONE, and the interval of 2 lives only in repeatRule.
            RepeatFrequency.DAILY -> ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = if (mapped.interval == 1) RepeatType.DAILY else RepeatType.NONE,
                level = level,
                hour = time?.first,
                minute = time?.second ?: 0,
                repeatRule = mapped,
            ).takeIf { it.hour != null }
            // Weekdays {1, 3, 5} give RepeatType.NONE and a null weekday, with all three kept in
            // repeatRule; an empty weekday set makes the result null.
            RepeatFrequency.WEEKLY -> ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = if (mapped.weekdays.size == 1) RepeatType.WEEKLY else RepeatType.NONE,
                level = level,
                weekday = mapped.weekdays.singleOrNull(),
                hour = time?.first,
                minute = time?.second ?: 0,
                repeatRule = mapped,
            ).takeIf { it.hour != null && mapped.weekdays.isNotEmpty() }
            // At least one month day is required; otherwise the result is null.
            RepeatFrequency.MONTHLY -> ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = RepeatType.NONE,
                level = level,
                hour = time?.first,
                minute = time?.second ?: 0,
                repeatRule = mapped,
            ).takeIf { it.hour != null && mapped.monthDays.isNotEmpty() }
            // Exactly one month and one day are required: months {3} with month_days {15, 20}
            // leaves dayOfMonth null, so the result is null.
            RepeatFrequency.YEARLY -> ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = RepeatType.YEARLY,
                level = level,
                month = mapped.months.singleOrNull(),
                dayOfMonth = mapped.monthDays.singleOrNull(),
                hour = time?.first,
                minute = time?.second ?: 0,
                repeatRule = mapped,
            ).takeIf { it.hour != null && it.month != null && it.dayOfMonth != null }
            // Minutely and hourly rules still need a time of day to produce a result.
            RepeatFrequency.MINUTELY, RepeatFrequency.HOURLY -> ParsedReminder(
                success = true,
                needsManualTime = false,
                content = content,
                scheduleType = ScheduleType.REPEATING,
                repeatType = RepeatType.NONE,
                level = level,
                hour = time?.first,
                minute = time?.second ?: 0,
                repeatRule = mapped,
            ).takeIf { it.hour != null }
        }
    }

    // trimEnd keeps a trailing slash on baseUrl from doubling before the path. The payload carries
    // the device zone id and the current instant, formatted in that zone with its offset.
    private fun postParseRequest(text: String): String {
        val endpoint = baseUrl.trimEnd('/') + "/api/reminders/parse"
        val tz = TimeZone.getDefault()
        val payload = JSONObject()
            .put("text", text)
            .put("timezone", tz.id)
            .put("now", isoFormatter(tz).format(Date(nowMillis())))
            .toString()
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A connect or read timeout throws here, and parse turns that into null.
            connectTimeout = 5000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Remindly/2.1.18")
        }
        try {
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            connection.outputStream.use { it.write(payloadBytes) }
            // For non-2xx replies the error stream is drained and then dropped. That stream can be
            // null, which orEmpty absorbs.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Non-success responses yield an empty body.
            return if (connection.responseCode in 200..299) body else ""
        } finally {
            // Runs on success and on exception alike, so the connection is released on every path.
            connection.disconnect()
        }
    }

    // A missing or unknown frequency maps to NONE. An interval of 0 or below becomes 1.
    // Out-of-range list entries are dropped, and if month_days keeps nothing (for example [0,
    // 40]), the scalar day_of_month is tried instead; months falls back to month in the same way.
    private fun repeatRuleFromJson(json: JSONObject): RepeatRule {
        val frequency = when (json.optString("frequency").lowercase(Locale.US)) {
            "minutely" -> RepeatFrequency.MINUTELY
            "hourly" -> RepeatFrequency.HOURLY
            "daily" -> RepeatFrequency.DAILY
            "weekly" -> RepeatFrequency.WEEKLY
            "monthly" -> RepeatFrequency.MONTHLY
            "yearly" -> RepeatFrequency.YEARLY
            else -> RepeatFrequency.NONE
        }
        return RepeatRule(
            frequency = frequency,
            interval = json.optInt("interval", 1).coerceAtLeast(1),
            weekdays = json.optJSONArray("weekdays").intSet(1, 7),
            monthDays = json.optJSONArray("month_days").intSet(1, 31)
                .ifEmpty { setOfNotNull(json.optInt("day_of_month", 0).takeIf { it in 1..31 }) },
            months = json.optJSONArray("months").intSet(1, 12)
                .ifEmpty { setOfNotNull(json.optInt("month", 0).takeIf { it in 1..12 }) },
        )
    }

    // optInt yields 0 for non-numeric entries, which fall below every minimum here and are
    // dropped; duplicates collapse in the set.
    private fun JSONArray?.intSet(min: Int, max: Int): Set<Int> {
        if (this == null) return emptySet()
        return buildList {
            for (i in 0 until length()) {
                val value = optInt(i, 0)
                if (value in min..max) add(value)
            }
        }.toSet()
    }

    // The offset inside the string fixes the instant, and the calendar reports it in its own zone:
    // "…T10:00:00+00:00" read through a UTC+2 calendar gives 12 to 0.
    private fun hourMinuteFromIso(value: String): Pair<Int, Int>? {
        val date = parseIso(value) ?: return null
        val calendar = calendarFactory().apply { timeInMillis = date.time }
        return calendar.get(Calendar.HOUR_OF_DAY) to calendar.get(Calendar.MINUTE)
    }

    private fun dayOffsetFromIso(value: String): Int? {
        val date = parseIso(value) ?: return null
        val now = calendarFactory().apply { timeInMillis = nowMillis(); clearTime() }
        val target = calendarFactory().apply { timeInMillis = date.time; clearTime() }
        // Both ends are cut to local midnight first, so a reminder at 08:00 tomorrow gives 1 even
        // when now is 22:00; the count is rounded, since a daylight-saving change makes a day 23 or
        // 25 hours long. Past dates clamp to 0.
        return ((target.timeInMillis - now.timeInMillis + DAY_MILLIS / 2) / DAY_MILLIS).toInt().coerceAtLeast(0)
    }

    // The pattern ends in XXX, so a string without an offset (or with fractional seconds before
    // it) fails to parse and gives null.
    private fun parseIso(value: String): Date? = runCatching {
        isoFormatter(TimeZone.getDefault()).parse(value)
    }.getOrNull()

    // find matches anywhere in the string, and the values are returned without range checks: "at
    // 7:5" gives 7 to 5, and "123:45" matches "23:45".
    private fun hourMinuteFromTimeOfDay(value: String): Pair<Int, Int>? {
        val match = Regex("""(\d{1,2}):(\d{1,2})""").find(value) ?: return null
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        return hour to minute
    }

    // Only the time fields are zeroed, so the date stays as the calendar's own zone sees it.
    private fun Calendar.clearTime() {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // An empty or unrecognised level falls back to MEDIUM.
    private fun levelFromBackend(value: String): ReminderLevel = when (value.lowercase(Locale.US)) {
        "strong", "s", "high" -> ReminderLevel.STRONG
        "weak", "w", "low" -> ReminderLevel.WEAK
        else -> ReminderLevel.MEDIUM
    }

    private fun isoFormatter(tz: TimeZone): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { timeZone = tz }

    private companion object {
        const val MIN_CONFIDENCE = 0.60
        /**
         * 86,400,000 ms; half of it is the rounding term in dayOffsetFromIso.
         */
        const val DAY_MILLIS = 24L * 60L * 60_000L
    }
}
