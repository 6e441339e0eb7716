/*
 * Posts a share-link request to the backend and turns a successful reply into a NativeShareLink.
 * NativeShareLinkRequest builds the endpoint URL and JSON body and parses the reply, while this
 * client only runs the HTTP exchange and passes the token through
 * NativeAuthStore.authorizationHeader as the Authorization header.
 */
package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NativeShareLinkClient(
    private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL,
) : NativeShareLinkCreator {
    @Throws(IOException::class)
    override fun create(
        token: String,
        channel: String,
        scope: String,
    ): NativeShareLink {
        val connection = URL(NativeShareLinkRequest.endpoint(baseUrl)).openConnection() as HttpURLConnection
        val body = NativeShareLinkRequest.payload(channel, scope).toByteArray(Charsets.UTF_8)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
        connection.setRequestProperty("User-Agent", "Tigexing/2.1.18")
        // The connection is disconnected in finally, so it is released whether writing, reading or
        // parsing throws.
        try {
            connection.outputStream.use { output ->
                output.write(body)
            }
            val status = connection.responseCode
            val payload = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { reader -> reader.readText() }
                .orEmpty()
            // Non-2xx statuses throw IllegalStateException rather than IOException, so callers
            // catching only IOException will not see them.
            if (status !in 200..299) {
                throw IllegalStateException("share link failed: HTTP $status")
            }
            return NativeShareLinkRequest.parse(payload)
        } finally {
            connection.disconnect()
        }
    }
}
