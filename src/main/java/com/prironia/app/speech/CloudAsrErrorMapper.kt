/*
 * Turns a failed cloud recognition response into a user-facing message. Known "error" codes in the
 * body pick a fixed text; otherwise a 5xx status means a temporary outage and any other status a
 * general failure. A regex pulls out the fields, so a non-JSON body yields empty fields and falls
 * through to the status.
 */
package com.prironia.app.speech

object CloudAsrErrorMapper {
    fun messageFor(
        status: Int,
        body: String,
    ): String {
        val error = body.stringField("error")
        val code = body.stringField("code")
        val message = body.stringField("message")
        when (error) {
            "tencent_asr_empty_result" -> return "没有听清，可再说一次或直接输入"
            "tencent_asr_request_failed" -> {
                // When an upstream code or message is present, the service-unavailable text is
                // chosen over the generic failure text.
                return if (code.isNotBlank() || message.isNotBlank()) {
                    "在线语音服务暂时不可用，请直接输入"
                } else {
                    "在线语音识别失败，请直接输入"
                }
            }
            "asr_not_configured" -> return "在线语音识别未配置，请改用系统识别或文字输入"
            "audio_payload_empty",
            "audio_base64_required",
            "audio_base64_invalid",
            -> return "录音数据异常，请再说一次或直接输入"
        }
        return when (status) {
            in 500..599 -> "在线语音服务暂时不可用，请直接输入"
            else -> "在线语音识别失败，请直接输入"
        }
    }

    private fun String.stringField(name: String): String {
        // Matches the first "name": "string" pair anywhere in the body, allowing escaped
        // characters inside the value; non-string values never match.
        val pattern = Regex("\"$name\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
        val raw = pattern.find(this)?.groupValues?.getOrNull(1) ?: return ""
        return raw
            .replace("\\/", "/")
            .replace("\\\"", "\"")
            .replace("\\n", "\n")
    }
}
