/*
 * Decides whether stored alarm metadata should be cancelled: kept if flagged
 * allowWithoutRepository or still pending, otherwise cancelled once its trigger is over 24 hours
 * past.
 */
package com.prironia.app.scheduler

internal object ReminderMetadataPrunePolicy {
    private const val LONG_EXPIRED_MILLIS = 24 * 60 * 60 * 1_000L

    fun shouldCancel(
        metadata: ScheduledReminderMetadata,
        pendingOccurrenceIds: Set<Long>,
        nowMillis: Long,
    ): Boolean {
        if (metadata.allowWithoutRepository) return false
        if (metadata.occurrenceId in pendingOccurrenceIds) return false
        return metadata.triggerAtMillis < nowMillis - LONG_EXPIRED_MILLIS
    }
}
