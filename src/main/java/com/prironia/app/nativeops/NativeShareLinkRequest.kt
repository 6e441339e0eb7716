/*
 * Builds the share-link endpoint and JSON request body, and reads the url, invite_url and
 * share_code fields back from the reply text without a JSON library.
 */
package com.prironia.app.nativeops

object NativeShareLinkRequest {
    fun endpoint(baseUrl: String = "https://www.app-service.example"): String {
        return baseUrl.trim().trimEnd('/') + "/api/share/link"
    }

    fun payload(
        channel: String = "android_native",
        scope: String = "friend",
    ): String {
        return """{"channel":"${jsonEscape(channel)}","scope":"${jsonEscape(scope)}"}"""
    }

    fun parse(payload: String): NativeShareLink {
        // Falls back to invite_url when url is missing or blank, so for a reply holding only
        // invite_url both url and inviteUrl get that value.
        val url = stringField(payload, "url").ifBlank { stringField(payload, "invite_url") }
        if (url.isBlank()) {
            throw IllegalStateException("share link response did not include url")
        }
        return NativeShareLink(
            url = url,
            inviteUrl = stringField(payload, "invite_url"),
            shareCode = stringField(payload, "share_code"),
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

    /**
     * Backslashes are escaped first so those added for quotes and newlines are not doubled; the
     * trim runs after escaping, so outer spaces drop but a newline at either end survives as \n.
     */
    private fun jsonEscape(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .trim()
    }
}
