/*
 * Offline speech model: version, checksum, download location and size.
 */
package com.prironia.app.nativeops

data class NativeOfflineSpeechModel(
    val version: String,
    val sha256: String,
    val downloadUrl: String,
    val sizeBytes: Long = 0L,
)
