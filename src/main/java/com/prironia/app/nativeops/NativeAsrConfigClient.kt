package com.prironia.app.nativeops

import com.prironia.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 查询云端是否已配置在线语音识别，供语音设置页显示状态。
class NativeAsrConfigClient(private val baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL) {
    suspend fun isConfigured(): Boolean = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl.trim().trimEnd('/') + "/api/asr/config").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Tigexing/2.1.18")
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("asr config failed: HTTP $code")
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optBoolean("configured")
        } finally {
            connection.disconnect()
        }
    }
}
