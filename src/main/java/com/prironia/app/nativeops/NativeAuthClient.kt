/*
 * Sends login, registration and device-registration requests to the backend as JSON POSTs over
 * HttpURLConnection. A successful login or registration reply becomes a NativeAuthSession. login
 * and register both go through postForSession, which reads the response body and sends no
 * Authorization header. registerDevice does the reverse: it sends the token and ignores the body.
 * The device payload relies on deviceUuid, which saves one identifier in shared preferences and
 * returns that same value on later calls.
 */
package com.prironia.app.nativeops

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * baseUrl defaults to the build-configured backend. NativeAuthRequest builds each endpoint from it
 * after trimming whitespace and trailing slashes.
 */
class NativeAuthClient(
    private val baseUrl: String = NativeAuthRequest.BASE_URL,
) : NativeAuthService {
    @Throws(IOException::class)
    override fun login(credentials: NativeAuthCredentials): NativeAuthSession {
        return postForSession(NativeAuthRequest.loginEndpoint(baseUrl), NativeAuthRequest.loginPayload(credentials))
    }

    @Throws(IOException::class)
    override fun register(credentials: NativeAuthCredentials): NativeAuthSession {
        return postForSession(NativeAuthRequest.registerEndpoint(baseUrl), NativeAuthRequest.registerPayload(credentials))
    }

    @Throws(IOException::class)
    override fun registerDevice(context: Context, token: String) {
        val connection = (URL(NativeAuthRequest.deviceRegisterEndpoint(baseUrl)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Timeouts are in milliseconds: 8 seconds to connect and 12 seconds to read.
            connectTimeout = 8_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Only this request carries an Authorization header, and NativeAuthStore builds its
            // value from the session token.
            setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
            setRequestProperty("User-Agent", "NativeApp/${NativeAuthRequest.APP_VERSION}")
        }
        val payload = NativeAuthRequest.devicePayload(context).toByteArray(StandardCharsets.UTF_8)
        try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request and the output stream can no longer be opened afterwards.
            connection.outputStream.use { output -> output.write(payload) }
            val code = connection.responseCode
            // Any status outside 200 to 299, such as 401 or 500, becomes an IllegalStateException,
            // and the response body is never read here.
            if (code !in 200..299) {
                throw IllegalStateException("device register failed: HTTP $code")
            }
        } finally {
            // Runs after success and after any exception, so the connection is released either
            // way.
            connection.disconnect()
        }
    }

    private fun postForSession(endpoint: String, payload: String): NativeAuthSession {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "NativeApp/${NativeAuthRequest.APP_VERSION}")
        }
        val bytes = payload.toByteArray(StandardCharsets.UTF_8)
        try {
            connection.outputStream.use { output -> output.write(bytes) }
            val code = connection.responseCode
            // On failure the body comes from errorStream, which can be null; the null-aware chain
            // then leaves body as an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
            if (code !in 200..299) {
                // The message carries only the status code, not the body read above.
                throw IllegalStateException("auth failed: HTTP $code")
            }
            // Only a body from a 2xx reply reaches parseSession, which produces the returned
            // session.
            return NativeWechatAuthRequest.parseSession(body)
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Returns the saved id if it is not blank. Otherwise it takes ANDROID_ID, or a random UUID when
 * that is blank, and saves the choice so later calls return the same value.
 */
fun NativeAuthSessionStore.deviceUuid(context: Context): String {
    val prefs = context.getSharedPreferences("prironia_prefs", Context.MODE_PRIVATE)
    val existing = prefs.getString("device_uuid", "").orEmpty()
    if (existing.isNotBlank()) return existing
    // runCatching turns an exception from the settings lookup into null, and orEmpty makes that
    // blank, which selects the UUID branch.
    val androidId = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    val next = if (androidId.isNotBlank()) androidId else UUID.randomUUID().toString()
    // apply writes to disk in the background, and the value is returned before the write finishes.
    prefs.edit().putString("device_uuid", next).apply()
    return next
}
