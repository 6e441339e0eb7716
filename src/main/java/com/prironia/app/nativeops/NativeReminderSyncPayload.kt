/*
 * Holds the counts and server version that one sync run reports.
 */
package com.prironia.app.nativeops

data class NativeReminderSyncPayload(
    val uploadedCount: Int,
    val remoteCount: Int,
    val latestServerVersion: Int,
)
