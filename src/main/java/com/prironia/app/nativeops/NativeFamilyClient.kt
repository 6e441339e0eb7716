package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

// 家庭小组 HTTP 客户端，令牌由调用方传入。
class NativeFamilyClient(private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL) : NativeFamilyService {
    @Throws(IOException::class, JSONException::class)
    override fun listFamilies(token: String): List<NativeFamily> {
        val families = JSONObject(request("GET", "/api/families", token, null)).getJSONArray("families")
        return (0 until families.length()).map { parseFamily(families.getJSONObject(it)) }
    }

    @Throws(IOException::class, JSONException::class)
    override fun createFamily(token: String, name: String): NativeFamily =
        parseFamily(JSONObject(request("POST", "/api/families", token, JSONObject().put("name", name.trim()).toString())).getJSONObject("family"))

    @Throws(IOException::class, JSONException::class)
    override fun joinFamily(token: String, inviteCode: String): NativeFamily =
        parseFamily(JSONObject(request("POST", "/api/families/join", token, JSONObject().put("invite_code", inviteCode.trim()).toString())).getJSONObject("family"))

    private fun parseFamily(json: JSONObject): NativeFamily {
        val members = json.optJSONArray("members")
        return NativeFamily(
            id = json.optInt("id"),
            name = json.optString("name"),
            inviteCode = json.optString("invite_code"),
            myRole = json.optString("my_role"),
            members = (0 until (members?.length() ?: 0)).map { index ->
                val member = members!!.getJSONObject(index)
                NativeFamilyMember(member.optInt("user_id"), member.optString("nickname"), member.optString("role"))
            },
            createdAt = json.optString("created_at"),
        )
    }

    @Throws(IOException::class)
    private fun request(method: String, path: String, token: String, payload: String?): String {
        val connection = (URL(baseUrl.trim().trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", NativeAuthStore.authorizationHeader(token))
            setRequestProperty("User-Agent", "Tigexing/2.1.18")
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
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code == 401 || code == 403) throw NativeReminderSyncAuthExpiredException()
            if (code !in 200..299) throw IllegalStateException("family request failed: HTTP $code")
            return body
        } finally {
            connection.disconnect()
        }
    }
}
