/*
 * Sends one feedback payload to the backend as a JSON POST over HttpURLConnection, taking the URL
 * and body from NativeFeedbackRequest and the Authorization header from NativeAuthStore. Success
 * needs both a 2xx status and a body containing ok true; anything else throws, so a returned
 * result always has ok set.
 */
package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NativeFeedbackClient(
    private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL,
) : NativeFeedbackSubmitter {
    @Throws(IOException::class)
    override fun submit(token: String, payload: NativeFeedbackPayload): NativeFeedbackSubmitResult {
        val connection = (URL(NativeFeedbackRequest.endpoint(baseUrl)).openConnection() as HttpURLConnection)
        val bytes = NativeFeedbackRequest.payloadJson(payload).toByteArray(Charsets.UTF_8)
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Connect timeout is 8 s and read timeout 12 s; hitting either surfaces as an IOException
        // from the calls below.
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
        connection.setRequestProperty("User-Agent", "Tigexing/2.1.18")
        return try {
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
            // A 2xx reply without ok true also counts as failure; error() throws
            // IllegalStateException rather than IOException.
            if (code !in 200..299 || !NativeFeedbackRequest.isOk(text)) {
                error("feedback submit failed: HTTP $code")
            }
            NativeFeedbackSubmitResult(ok = true, message = "")
        } finally {
            connection.disconnect()
        }
    }
}
