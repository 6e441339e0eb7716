/*
 * Sends token-authenticated JSON requests to the backend for the profile service. load and update
 * parse the returned body into a profile through NativeAccountProfileRequest, while changePassword
 * discards it. The shared request helper joins the base URL and path, sets timeouts and headers,
 * and writes any payload as UTF-8. It returns the body for 2xx codes, throws otherwise, and always
 * disconnects.
 */
package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

// 资料 HTTP 客户端只处理鉴权资料接口，令牌由调用方传入。
class NativeAccountProfileClient(private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL) : NativeAccountProfileService {
    @Throws(IOException::class, JSONException::class)
    override fun load(token: String): NativeAccountProfile =
        NativeAccountProfileRequest.parseProfile(request("GET", "/api/auth/me", token, null))

    @Throws(IOException::class, JSONException::class)
    override fun update(token: String, profile: NativeAccountProfile): NativeAccountProfile =
        NativeAccountProfileRequest.parseProfile(
            request("PATCH", "/api/auth/profile", token, NativeAccountProfileRequest.updatePayload(profile)),
        )

    @Throws(IOException::class, JSONException::class)
    override fun changePassword(token: String, currentPassword: String, newPassword: String) {
        // 这里不解析返回内容，只依赖 HTTP 成功状态判断是否完成。
        request(
            "POST",
            "/api/auth/password",
            token,
            NativeAccountProfileRequest.passwordPayload(currentPassword, newPassword),
        )
    }

    @Throws(IOException::class)
    private fun request(method: String, path: String, token: String, payload: String?): String {
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            // 授权头由 NativeAuthStore 的规则生成。
            setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
            setRequestProperty("User-Agent", "ProfileClient/2.1.18")
            // Output and the JSON content type are enabled only when a body is sent (PATCH and
            // POST here); GET sends none.
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (payload != null) {
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null for some failures, so the safe call and orEmpty turn a
            // missing stream into an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // 错误响应优先展示服务端 message，其次 error 字段。
                val message = runCatching { JSONObject(body).optString("message").ifBlank { JSONObject(body).optString("error") } }.getOrDefault("")
                // If the body is not JSON or both fields are blank, the message becomes "HTTP"
                // plus the code, e.g. "HTTP 401".
                throw IllegalStateException(message.ifBlank { "HTTP $code" })
            }
            return body
        } finally {
            connection.disconnect()
        }
    }
}
