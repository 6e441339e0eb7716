/*
 * Uploads one recorded clip to a proxy with an HTTP POST and returns the recognized text. The raw
 * audio is the fixed-length body, and the format and sample rate travel in headers. The reply is
 * read from the normal or error stream depending on the status. A non-2xx status or a blank text
 * becomes an IllegalStateException via error(), so callers get either trimmed non-blank text or an
 * exception, which may also be an IOException or JSONException. The connection is disconnected on
 * every path.
 */
package com.prironia.app.speech

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class CloudAsrProxyClient(
    private val proxyUrl: String,
) {
    @Throws(IOException::class, JSONException::class)
    fun recognize(
        audioBytes: ByteArray,
        sampleRate: Int,
        voiceFormat: String,
    ): String {
        // openConnection does not connect yet, so every property must be set before outputStream
        // is first requested.
        val connection = (URL(proxyUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 30_000
            doOutput = true
            // Content-Length becomes the exact byte count and the body is streamed unbuffered;
            // writing any other number of bytes fails.
            setFixedLengthStreamingMode(audioBytes.size)
            // Any format other than "wav" is labelled as AMR.
            setRequestProperty(
                "Content-Type",
                if (voiceFormat == "wav") "audio/wav" else "audio/amr",
            )
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Tigexing/2.1.18")
            setRequestProperty("X-Voice-Format", voiceFormat)
            setRequestProperty("X-Sample-Rate", sampleRate.toString())
        }

        return try {
            val startedAt = System.currentTimeMillis()
            Log.i(
                TAG_CLOUD_PROXY,
                "Cloud ASR proxy upload starting audioBytes=${audioBytes.size} format=$voiceFormat sampleRate=$sampleRate",
            )
            connection.outputStream.use { it.write(audioBytes) }
            Log.i(
                TAG_CLOUD_PROXY,
                "Cloud ASR proxy upload body sent elapsedMs=${System.currentTimeMillis() - startedAt}",
            )
            val statusCode = connection.responseCode
            // errorStream can be null, and the body is then empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8).use { reader ->
                reader?.readText().orEmpty()
            }
            Log.i(
                TAG_CLOUD_PROXY,
                "Cloud ASR proxy status=$statusCode bodyLength=${body.length} elapsedMs=${System.currentTimeMillis() - startedAt}",
            )
            if (statusCode !in 200..299) {
                // Only the first 240 characters of the error body are logged.
                Log.w(TAG_CLOUD_PROXY, "Cloud ASR proxy error body=${body.take(240)}")
                // error() throws IllegalStateException carrying the mapped message.
                error(CloudAsrErrorMapper.messageFor(statusCode, body))
            }
            val json = JSONObject(body)
            // A 2xx reply with missing or blank text also throws, using the server's "error" field
            // or a fallback; a non-JSON body fails earlier with JSONException.
            json.optString("text").trim().ifBlank {
                error(json.optString("error").ifBlank { "在线语音识别没有返回结果" })
            }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        private const val TAG_CLOUD_PROXY = "PrironiaCloudAsrProxy"
    }
}
