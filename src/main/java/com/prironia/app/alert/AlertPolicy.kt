/*
 * Maps each reminder level to a fixed AlertBehavior, escalating from silent to full; no level
 * overrides the default timings or stop-keeps-reminder setting.
 */
package com.prironia.app.alert

import com.prironia.app.core.model.ReminderLevel

object AlertPolicy {
    /**
     * Static for Java callers; the when has no else branch, so it must cover every ReminderLevel,
     * and each call builds a new AlertBehavior.
     */
    @JvmStatic
    fun behaviorFor(level: ReminderLevel): AlertBehavior =
        when (level) {
            // Weak reminders use no sound, vibration, speech, full-screen or in-app alert and
            // offer no actions.
            ReminderLevel.WEAK -> AlertBehavior(
                requiresForegroundService = false,
                persistentNotification = false,
                playsSound = false,
                vibrates = false,
                speaks = false,
                opensFullScreen = false,
                showsInAppAlert = false,
                actions = emptyList(),
            )
            // Medium uses every channel but needs no foreground service or persistent
            // notification.
            ReminderLevel.MEDIUM -> AlertBehavior(
                requiresForegroundService = false,
                persistentNotification = false,
                playsSound = true,
                vibrates = true,
                speaks = true,
                opensFullScreen = true,
                showsInAppAlert = true,
                actions = listOf(AlertAction.ACKNOWLEDGE, AlertAction.SNOOZE_5_MINUTES),
            )
            // Strong alone adds a foreground service, a persistent notification and the
            // STOP_SERVICE action.
            ReminderLevel.STRONG -> AlertBehavior(
                requiresForegroundService = true,
                persistentNotification = true,
                playsSound = true,
                vibrates = true,
                speaks = true,
                opensFullScreen = true,
                showsInAppAlert = true,
                actions = listOf(
                    AlertAction.ACKNOWLEDGE,
                    AlertAction.SNOOZE_5_MINUTES,
                    AlertAction.STOP_SERVICE,
                ),
            )
        }
}
