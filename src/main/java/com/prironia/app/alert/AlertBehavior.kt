/*
 * Describes how one alert behaves as a value: which channels it uses, whether its notification
 * persists, its actions, and timings defaulting to a one-minute lead, 30-second escalation and
 * ten-minute audible cap.
 */
package com.prironia.app.alert

data class AlertBehavior(
    val requiresForegroundService: Boolean,
    val persistentNotification: Boolean,
    val playsSound: Boolean,
    val vibrates: Boolean,
    val speaks: Boolean,
    val opensFullScreen: Boolean,
    val showsInAppAlert: Boolean,
    val stopActionKeepsReminder: Boolean = true,
    val preReminderLeadTimeMillis: Long = 60_000,
    val escalationIntervalMillis: Long = 30_000,
    val maxAudibleDurationMillis: Long = 600_000,
    val keepsNotificationAfterSoundStops: Boolean = true,
    val actions: List<AlertAction>,
)
