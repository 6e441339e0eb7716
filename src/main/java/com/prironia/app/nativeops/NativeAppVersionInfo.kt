/*
 * Holds a parsed version-check reply: latest release details, APK download data and whether an
 * update is available.
 */
package com.prironia.app.nativeops

data class NativeAppVersionInfo(
    val latestVersion: String,
    val latestBuild: Int,
    val releaseTimestamp: String,
    val buildLabel: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val changelog: String,
    val updateAvailable: Boolean
)
