/*
 * Builds the speech model manifest URL and extracts the recommended model from manifest JSON with
 * regular expressions rather than a parser. parseRecommended checks the available flag, slices the
 * recommended object, then reads its fields through the private helpers, throwing on a false flag,
 * a missing slice or a blank URL.
 */
package com.prironia.app.nativeops

object NativeOfflineSpeechModelManifest {
    fun manifestUrl(baseUrl: String = "https://www.service-host.example"): String {
        return baseUrl.trim().trimEnd('/') + "/api/models/speech"
    }

    fun parseRecommended(payload: String): NativeOfflineSpeechModel {
        if (!booleanField(payload, "available")) error("暂无可用的离线语音包")
        // Greedy capture: runs from the first brace after recommended to the last closing brace in
        // the whole payload, so later keys may fall inside.
        val recommended = Regex("\"recommended\"\\s*:\\s*\\{(.*)\\}", RegexOption.DOT_MATCHES_ALL)
            .find(payload)
            ?.groupValues
            ?.get(1)
            ?: error("模型清单缺少推荐模型")
        val downloadUrl = firstUrl(recommended)
        if (downloadUrl.isBlank()) error("\u6a21\u578b\u4e0b\u8f7d\u5730\u5740\u4e3a\u7a7a")
        return NativeOfflineSpeechModel(
            version = stringField(recommended, "version"),
            sha256 = stringField(recommended, "sha256"),
            downloadUrl = downloadUrl,
            sizeBytes = longField(recommended, "size_bytes"),
        )
    }

    private fun firstUrl(payload: String): String {
        // Prefers the first url after the download_nodes array opens; otherwise any url key in the
        // slice. Escaped slashes are restored on both paths.
        val nestedNodeUrl = Regex("\"download_nodes\"\\s*:\\s*\\[\\s*\\{.*?\"url\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"", RegexOption.DOT_MATCHES_ALL)
            .find(payload)
            ?.groupValues
            ?.get(1)
            .orEmpty()
        if (nestedNodeUrl.isNotBlank()) {
            return nestedNodeUrl.replace("\\/", "/")
        }
        return stringField(payload, "url").replace("\\/", "/")
    }

    private fun stringField(payload: String, name: String): String {
        // Takes the first match; only \/, \" and \n are unescaped, and a missing field gives an
        // empty string.
        return Regex("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").find(payload)
            ?.groupValues
            ?.get(1)
            ?.replace("\\/", "/")
            ?.replace("\\\"", "\"")
            ?.replace("\\n", "\n")
            .orEmpty()
    }

    private fun booleanField(payload: String, name: String): Boolean {
        return Regex("\"" + name + "\"\\s*:\\s*(true|false)").find(payload)?.groupValues?.get(1) == "true"
    }

    private fun longField(payload: String, name: String): Long {
        // Digits only; missing, negative or overflowing values give 0.
        return Regex("\"" + name + "\"\\s*:\\s*(\\d+)").find(payload)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    }
}
