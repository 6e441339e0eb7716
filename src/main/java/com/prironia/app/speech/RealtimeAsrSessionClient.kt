package com.prironia.app.speech

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class RealtimeAsrSessionClient(
    private val sessionUrl: String,
    private val sessionCache: RealtimeAsrSessionCache = sharedRealtimeAsrSessionCache,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(Ipv4FirstDns)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Trims first, so both http and https URLs pass.
     */
    fun isConfigured(): Boolean = sessionUrl.trim().startsWith("http")

    fun prewarm() {
        sessionCache.prewarm(sessionUrl) { requestSession() }
    }

    /**
     * A prewarmed session is handed out at most once, so a second call for the same URL sends a
     * new request.
     */
    fun create(): RealtimeAsrSession = sessionCache.takeOrCreate(sessionUrl) { requestSession() }

    private fun requestSession(): RealtimeAsrSession {
        val request = Request.Builder()
            .url(sessionUrl)
            .post("{}".toRequestBody(REALTIME_SESSION_JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("User-Agent", "Sampleapp/2.1.18")
            .build()
        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(CloudAsrErrorMapper.messageFor(response.code, raw))
            }
            // A body that is not a JSON object, including an empty body, makes this constructor
            // throw JSONException.
            val json = JSONObject(raw)
            val websocketUrl = json.optString("websocket_url").trim()
            // A missing field reads as empty and fails here, with a fixed message used when the
            // reply has no error text.
            if (!websocketUrl.startsWith("wss://")) {
                throw IllegalStateException(json.optString("error").ifBlank { "实时语音识别未配置" })
            }
            // A missing expires_at becomes 0, which the cache treats as stale, so such a session
            // is never reused.
            return RealtimeAsrSession(
                websocketUrl = websocketUrl,
                expiresAt = json.optLong("expires_at", 0L)
            )
        }
    }

    private companion object {
        /**
         * Being in the companion, a session prewarmed by one instance is found by any later
         * instance with the same URL.
         */
        val sharedRealtimeAsrSessionCache: RealtimeAsrSessionCache = RealtimeAsrSessionCache()
    }
}
