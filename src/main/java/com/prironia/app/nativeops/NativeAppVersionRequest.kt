package com.prironia.app.nativeops

import org.json.JSONObject

object NativeAppVersionRequest {
    fun versionUrl(baseUrl: String, currentBuild: Int): String =
        baseUrl.trim().trimEnd('/') + "/api/app/version?platform=android&current_build=$currentBuild"

    fun parse(body: String): NativeAppVersionInfo {
        val json = JSONObject(body)
        return NativeAppVersionInfo(
            latestVersion = json.optString("latest_version"),
            latestBuild = json.optInt("latest_build"),
            releaseTimestamp = json.optString("release_timestamp"),
            buildLabel = json.optString("build_label"),
            apkUrl = json.optString("apk_url"),
            sha256 = json.optString("sha256"),
            sizeBytes = json.optLong("size_bytes"),
            changelog = json.optString("changelog"),
            updateAvailable = json.optBoolean("update_available"),
        )
    }
}
