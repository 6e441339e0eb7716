/*
 * Exchanges a WeChat handoff code for an app session by posting it to the backend's app-token
 * endpoint. NativeWechatAuthRequest supplies the URL and JSON body and parses the reply into a
 * NativeAuthSession, while this class only runs the HTTP request, which carries no Authorization
 * header.
 */
package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NativeWechatAuthClient(private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL) {
    @Throws(IOException::class)
    fun exchange(handoffCode: String): NativeAuthSession {
        val url = URL(NativeWechatAuthRequest.endpoint(baseUrl))
        val connection = (url.openConnection() as HttpURLConnection)
        val body = NativeWechatAuthRequest.payload(handoffCode).toByteArray(Charsets.UTF_8)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("User-Agent", "Tigexing/2.1.18")
        try {
            connection.outputStream.use { output ->
                output.write(body)
            }
            // Reading responseCode sends the request and waits for the reply, bounded by the
            // 12-second read timeout set above.
            val status = connection.responseCode
            val payload = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { reader -> reader.readText() }
                .orEmpty()
            // Any non-2xx status throws IllegalStateException, which the IOException declaration
            // does not cover.
            if (status !in 200..299) {
                throw IllegalStateException("wechat auth failed: HTTP $status")
            }
            return NativeWechatAuthRequest.parseSession(payload)
        } finally {
            connection.disconnect()
        }
    }
}
