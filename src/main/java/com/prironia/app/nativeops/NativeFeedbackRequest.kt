/*
 * Builds the feedback endpoint URL and a hand-assembled JSON request body, and checks replies by
 * regex for an ok true flag.
 */
package com.prironia.app.nativeops

object NativeFeedbackRequest {
    fun endpoint(baseUrl: String = "https://www.service-host.example"): String {
        return baseUrl.trim().trimEnd('/') + "/api/feedback"
    }

    fun payloadJson(payload: NativeFeedbackPayload): String {
        return buildString {
            append("{")
            append("\"content\":\"").append(payload.content.trim().jsonEscape()).append("\",")
            append("\"contact\":\"").append(payload.contact.trim().jsonEscape()).append("\",")
            append("\"type\":\"").append(payload.type.ifBlank { "suggestion" }.trim().jsonEscape()).append("\",")
            append("\"source\":\"").append("app_native").append("\",")
            // Clamped to 0..60, so 75 becomes 60 and -3 becomes 0.
            append("\"voice_seconds\":").append(payload.voiceSeconds.coerceIn(0, 60)).append(",")
            append("\"asr_engine\":\"").append(payload.asrEngine.trim().jsonEscape()).append("\"")
            // Inserted verbatim without escaping, so diagnosticJson must already be a valid JSON
            // value.
            if (payload.diagnosticJson.isNotBlank()) append(",\"diagnostic\":").append(payload.diagnosticJson)
            append("}")
        }
    }

    fun isOk(response: String): Boolean {
        return Regex("\"ok\"\\s*:\\s*true").containsMatchIn(response)
    }

    private fun String.jsonEscape(): String {
        return replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
    }
}
