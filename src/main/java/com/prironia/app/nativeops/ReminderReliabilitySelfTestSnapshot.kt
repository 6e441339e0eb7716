/*
 * Holds a self-test status together with the stored timestamps it was evaluated from.
 */
package com.prironia.app.nativeops

data class ReminderReliabilitySelfTestSnapshot(
    val status: ReminderReliabilitySelfTestStatus,
    val scheduledAtMillis: Long,
    val triggerAtMillis: Long,
    val deliveredAtMillis: Long,
)
