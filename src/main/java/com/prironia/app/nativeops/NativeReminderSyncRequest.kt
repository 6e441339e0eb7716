/*
 * Turns local reminder items into the JSON body for the batch upload, builds the batch and sync
 * URLs, and reads counts back from the server's JSON replies. Nothing is kept between calls, and a
 * fresh SimpleDateFormat is made for each timestamp.
 */
package com.prironia.app.nativeops

import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.data.RepeatRuleCodec

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds reminder sync endpoints and payloads and parses sync responses.
 */
object NativeReminderSyncRequest {
    fun batchEndpoint(baseUrl: String = "https://www.reminder-sync.example"): String {
        // Surrounding whitespace and trailing slashes are stripped, so a base ending in "/" does
        // not produce a double slash before /api.
        return "${baseUrl.trim().trimEnd('/')}/api/reminders/batch"
    }

    fun syncEndpoint(
        baseUrl: String = "https://www.reminder-sync.example",
        sinceVersion: Int = 0,
    ): String {
        return "${baseUrl.trim().trimEnd('/')}/api/reminders/sync?since_version=$sinceVersion"
    }

    @Throws(JSONException::class)
    fun batchPayload(
        items: List<ReminderRepositoryItem>,
        timezone: String,
    ): String {
        // A blank timezone falls back to Asia/Shanghai. The same value is used both to format
        // remind_time and as each reminder's timezone field.
        val syncTimezone = timezone.ifBlank { "Asia/Shanghai" }
        val reminders = JSONArray()
        // Each item becomes one reminder object. Missing family and assignee ids are put as
        // JSONObject.NULL because putting a null removes the key instead of sending JSON null. A
        // missing repeat rule is sent as an empty string.
        items.forEach { item ->
            reminders.put(
                JSONObject()
                    .put("local_uuid", localUuid(item))
                    .put("title", item.reminder.content)
                    .put("content", item.reminder.content)
                    .put("remind_time", formatRemindTime(item.occurrence.triggerAtMillis, syncTimezone))
                    .put("level", toBackendLevel(item.reminder.level))
                    .put("repeat_type", item.reminder.repeatType.name.lowercase(Locale.US))
                    .put("repeat_rule_json", item.reminder.repeatRule?.let(RepeatRuleCodec::encode).orEmpty())
                    .put("family_id", item.reminder.familyId ?: JSONObject.NULL)
                    .put("assigned_to_user_id", item.reminder.assignedToUserId ?: JSONObject.NULL)
                    .put("timezone", syncTimezone)
                    .put("source", "android_native"),
            )
        }
        return JSONObject()
            .put("reminders", reminders)
            .toString()
    }

    @Throws(JSONException::class)
    fun parseBatchCount(payload: String): Int {
        // A reply without a reminders array counts as 0. A body that is not a JSON object,
        // including an empty one, throws JSONException.
        return JSONObject(payload).optJSONArray("reminders")?.length() ?: 0
    }

    @Throws(JSONException::class)
    fun parseSyncPayload(
        payload: String,
        uploadedCount: Int,
    ): NativeReminderSyncPayload {
        val json = JSONObject(payload)
        return NativeReminderSyncPayload(
            uploadedCount = uploadedCount,
            remoteCount = json.optJSONArray("reminders")?.length() ?: 0,
            latestServerVersion = json.optInt("latest_server_version", 0),
        )
    }

    private fun localUuid(item: ReminderRepositoryItem): String {
        // Builds one id per reminder and occurrence pair, e.g. reminder 5 with occurrence 12 gives
        // android-5-12.
        return "android-${item.reminder.id}-${item.occurrence.id}"
    }

    private fun formatRemindTime(
        triggerAtMillis: Long,
        timezone: String,
    ): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
            timeZone = TimeZone.getTimeZone(timezone.ifBlank { "Asia/Shanghai" })
        }
        // The Z pattern gives offsets like +0800, and the regex inserts a colon before the last
        // two digits to give +08:00. An unrecognized zone ID makes getTimeZone fall back to GMT.
        return format.format(Date(triggerAtMillis)).replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
    }

    private fun toBackendLevel(level: ReminderLevel): Int {
        // With no else branch, this when compiles only while the three cases cover every
        // ReminderLevel.
        return when (level) {
            ReminderLevel.WEAK -> 1
            ReminderLevel.MEDIUM -> 2
            ReminderLevel.STRONG -> 3
        }
    }
}
