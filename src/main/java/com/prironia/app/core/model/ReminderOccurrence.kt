/*
 * One timed firing of a reminder, found by reminderId, with an optional snooze origin.
 */
package com.prironia.app.core.model

data class ReminderOccurrence(
    val id: Long = 0,
    val reminderId: Long,
    val triggerAtMillis: Long,
    val status: ReminderStatus = ReminderStatus.UPCOMING,
    val snoozedFromMillis: Long? = null,
)
