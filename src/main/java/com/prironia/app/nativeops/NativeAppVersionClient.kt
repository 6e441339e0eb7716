/*
 * Asks the backend whether a newer build exists by sending a GET request that carries the current
 * version code, then parses the JSON reply into NativeAppVersionInfo, all on the IO dispatcher.
 */
package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeAppVersionClient(
    private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL
) {
    suspend fun check(currentBuild: Int = BuildConfig.VERSION_CODE): NativeAppVersionInfo = withContext(Dispatchers.IO) {
        val url = NativeAppVersionRequest.versionUrl(baseUrl, currentBuild)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Tigexing/2.1.18")
        try {
            val code = connection.responseCode
            // The error stream is also read, so the body is consumed before a non-2xx code raises
            // IllegalStateException through error().
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) error("version check failed: HTTP $code")
            NativeAppVersionRequest.parse(body)
        } finally {
            // Runs on success and on failure, so each call releases its connection.
            connection.disconnect()
        }
    }
}
