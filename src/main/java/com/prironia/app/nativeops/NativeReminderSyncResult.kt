/*
 * Carries a sync outcome: a success flag, a message, and counts that default to zero.
 */
package com.prironia.app.nativeops

data class NativeReminderSyncResult(
    val ok: Boolean,
    val message: String,
    val uploadedCount: Int = 0,
    val remoteCount: Int = 0,
    val latestServerVersion: Int = 0,
)
