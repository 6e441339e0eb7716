/*
 * Declares a single sync operation that takes a token, reminder items and a timezone, returns a
 * NativeReminderSyncPayload, and may throw IOException or JSONException.
 */
package com.prironia.app.nativeops

import com.prironia.app.data.ReminderRepositoryItem

import java.io.IOException

import org.json.JSONException

interface NativeReminderSyncService {
    @Throws(IOException::class, JSONException::class)
    fun sync(
        token: String,
        items: List<ReminderRepositoryItem>,
        timezone: String,
    ): NativeReminderSyncPayload
}
