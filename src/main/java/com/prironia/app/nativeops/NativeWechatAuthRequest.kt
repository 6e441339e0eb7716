/*
 * Builds the body for the WeChat token exchange and parses the session reply with regular
 * expressions rather than a JSON parser.
 */
package com.prironia.app.nativeops

object NativeWechatAuthRequest {
    fun endpoint(baseUrl: String = "https://www.app-service.example"): String {
        return baseUrl.trim().trimEnd('/') + "/api/auth/wechat/app-token"
    }

    fun payload(handoffCode: String): String {
        return """{"handoff_code":"${jsonEscape(handoffCode.trim())}"}"""
    }

    fun parseSession(response: String): NativeAuthSession {
        val token = stringField(response, "token")
        if (token.isBlank()) {
            throw IllegalStateException("wechat auth response did not include token")
        }
        // The lazy match captures text from the user object's opening brace to the first closing
        // brace, so nickname, phone and invite_code are looked up only there, and all come back
        // empty when no user object is present.
        val userBlock = Regex("\"user\"\\s*:\\s*\\{(.*?)\\}", RegexOption.DOT_MATCHES_ALL)
            .find(response)
            ?.groupValues
            ?.get(1)
            .orEmpty()
        return NativeAuthSession(
            token = token,
            nickname = stringField(userBlock, "nickname"),
            phone = stringField(userBlock, "phone"),
            inviteCode = stringField(userBlock, "invite_code"),
        )
    }

    // Pulls a flat string field out of the JSON text with a regex; returns "" when absent.
    private fun stringField(payload: String, name: String): String {
        return Regex("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"")
            .find(payload)
            ?.groupValues
            ?.get(1)
            ?.replace("\\/", "/")
            ?.replace("\\\"", "\"")
            ?.replace("\\n", "\n")
            .orEmpty()
    }

    private fun jsonEscape(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
    }
}
