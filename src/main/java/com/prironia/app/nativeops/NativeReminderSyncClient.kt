/*
 * Synchronizes reminders with the backend in two HTTP steps. sync first POSTs the given items as
 * one JSON batch, skipping that step when the list is empty, and then always GETs the server's
 * sync view. Both requests use HttpURLConnection. Their bodies are built and parsed by
 * NativeReminderSyncRequest, and the Authorization value comes from NativeAuthStore. The count
 * returned by the push is passed into the pull, so the final NativeReminderSyncPayload reports
 * both sides.
 */
package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import com.prironia.app.data.ReminderRepositoryItem

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException

/**
 * Native Android reminder sync client.
 *
 * Pushes local reminders through /api/reminders/batch, then pulls /api/reminders/sync.
 */
class NativeReminderSyncClient(
    private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL,
) : NativeReminderSyncService {
    @Throws(IOException::class, JSONException::class)
    override fun sync(
        token: String,
        items: List<ReminderRepositoryItem>,
        timezone: String,
    ): NativeReminderSyncPayload {
        // An empty list sends no request and counts as zero uploads, but the pull still runs.
        val uploadedCount = if (items.isEmpty()) {
            0
        } else {
            postBatch(
                token = token,
                payload = NativeReminderSyncRequest.batchPayload(items = items, timezone = timezone),
            )
        }
        // The pull runs only after the push has returned, so a failed push throws before any GET
        // is made.
        return fetchRemoteChanges(token = token, uploadedCount = uploadedCount)
    }

    private fun postBatch(
        token: String,
        payload: String,
    ): Int {
        val connection = URL(NativeReminderSyncRequest.batchEndpoint(baseUrl)).openConnection() as HttpURLConnection
        val bytes = payload.toByteArray(Charsets.UTF_8)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
        connection.setRequestProperty("User-Agent", "ReminderClient/2.1.18")
        try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request and waits for the reply.
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // The body is read for every status. errorStream can be null, and orEmpty then turns
            // the result into an empty string.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            // Auth failures are checked before the general range test, so callers get the
            // dedicated exception rather than the IllegalStateException thrown by error.
            if (status == 401 || status == 403) {
                throw NativeReminderSyncAuthExpiredException()
            }
            if (status !in 200..299) {
                error("reminder batch sync failed: HTTP $status")
            }
            // The reported upload count is the length of the reminders array in the server reply,
            // not items.size, and it is 0 when that array is absent.
            return NativeReminderSyncRequest.parseBatchCount(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchRemoteChanges(
        token: String,
        uploadedCount: Int,
    ): NativeReminderSyncPayload {
        // syncEndpoint is given no version here, so the query always carries since_version=0.
        val connection = URL(NativeReminderSyncRequest.syncEndpoint(baseUrl)).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
        connection.setRequestProperty("User-Agent", "ReminderClient/2.1.18")
        try {
            val status = connection.responseCode
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            if (status == 401 || status == 403) {
                throw NativeReminderSyncAuthExpiredException()
            }
            if (status !in 200..299) {
                error("reminder pull sync failed: HTTP $status")
            }
            return NativeReminderSyncRequest.parseSyncPayload(body, uploadedCount)
        } finally {
            connection.disconnect()
        }
    }
}
