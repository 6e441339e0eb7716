/*
 * Builds the backend URLs and the hand-assembled JSON bodies that the auth client sends, using
 * build-time constants for the base URL and app version. Every endpoint helper normalizes the base
 * the same way, so a base with surrounding spaces and a trailing slash still gets exactly one
 * slash before the path. String values pass through jsonEscape before being spliced into the body,
 * and app_build is written as a bare number.
 */
package com.prironia.app.nativeops

import android.content.Context
import android.os.Build
import com.prironia.app.BuildConfig
import java.net.URLEncoder

object NativeAuthRequest {
    const val BASE_URL = BuildConfig.PRIRONIA_BACKEND_BASE_URL
    const val APP_VERSION = BuildConfig.VERSION_NAME
    const val APP_BUILD = BuildConfig.VERSION_CODE

    fun loginEndpoint(baseUrl: String = BASE_URL): String {
        return baseUrl.trim().trimEnd('/') + "/api/auth/login"
    }

    fun registerEndpoint(baseUrl: String = BASE_URL): String {
        return baseUrl.trim().trimEnd('/') + "/api/auth/register"
    }

    fun deviceRegisterEndpoint(baseUrl: String = BASE_URL): String {
        return baseUrl.trim().trimEnd('/') + "/api/devices/register"
    }

    /**
     * The invite code is trimmed and URL-encoded. A blank code drops the invite parameter, so only
     * next=app is sent.
     */
    fun wechatStartUrl(baseUrl: String = BASE_URL, inviteCode: String = ""): String {
        val normalized = baseUrl.trim().trimEnd('/')
        val invite = inviteCode.trim()
        return if (invite.isBlank()) {
            "$normalized/auth/wechat/start?next=app"
        } else {
            "$normalized/auth/wechat/start?next=app&invite=${urlEscape(invite)}"
        }
    }

    /**
     * Phone is trimmed, but password is sent exactly as typed, so leading or trailing spaces in it
     * are kept.
     */
    fun loginPayload(credentials: NativeAuthCredentials): String {
        return """{"phone":"${jsonEscape(credentials.phone.trim())}","password":"${jsonEscape(credentials.password)}"}"""
    }

    /**
     * A blank nickname or invite code is still sent, as an empty string.
     */
    fun registerPayload(credentials: NativeAuthCredentials): String {
        return """{"phone":"${jsonEscape(credentials.phone.trim())}","password":"${jsonEscape(credentials.password)}","nickname":"${jsonEscape(credentials.nickname.trim())}","invite_code":"${jsonEscape(credentials.inviteCode.trim())}"}"""
    }

    fun devicePayload(context: Context): String {
        // On the first call this lookup may create and save the device id.
        val deviceUuid = NativeAuthSessionStore.deviceUuid(context)
        return """{"device_uuid":"${jsonEscape(deviceUuid)}","brand":"${jsonEscape(Build.BRAND.orEmpty())}","model":"${jsonEscape(Build.MODEL.orEmpty())}","os_version":"${jsonEscape(Build.VERSION.RELEASE.orEmpty())}","app_version":"${jsonEscape(APP_VERSION)}","app_build":$APP_BUILD}"""
    }

    // Control characters, newlines included, are written as \u escapes.
    private fun jsonEscape(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
    }

    /**
     * URLEncoder uses form encoding, so a space becomes + and & becomes %26.
     */
    private fun urlEscape(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }
}
