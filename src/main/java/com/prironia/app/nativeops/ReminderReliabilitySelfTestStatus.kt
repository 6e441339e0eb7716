/*
 * Classifies a reminder self-test from its stored timestamps and the current time, returning one
 * of four states.
 */
package com.prironia.app.nativeops

enum class ReminderReliabilitySelfTestStatus {
    NOT_RUN,
    PENDING,
    PASSED,
    FAILED;

    companion object {
        private const val DELIVERY_GRACE_MILLIS = 60_000L

        fun evaluate(
            scheduledAtMillis: Long,
            triggerAtMillis: Long,
            deliveredAtMillis: Long,
            nowMillis: Long,
        ): ReminderReliabilitySelfTestStatus {
            // A nonpositive schedule time means nothing was stored, and a trigger time that is not
            // after scheduling is not a valid run.
            if (scheduledAtMillis <= 0L || triggerAtMillis <= scheduledAtMillis) {
                return NOT_RUN
            }
            return when {
                deliveredAtMillis >= scheduledAtMillis -> PASSED
                // Example: scheduled 1_000, trigger 5_000, nothing delivered (0). At now 65_000
                // the result is PENDING, and at 65_001 it is FAILED.
                nowMillis <= triggerAtMillis + DELIVERY_GRACE_MILLIS -> PENDING
                else -> FAILED
            }
        }
    }
}
