package com.prironia.app.alert

import android.content.Context
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.scheduler.ReminderScheduler

/**
 * Forwards to ReminderScheduler, which is built on the application context so the caller's Context
 * is not retained.
 */
class AlarmReminderActionScheduler(
    context: Context
) : ReminderActionScheduler {
    private val scheduler = ReminderScheduler(context.applicationContext)

    override fun schedule(occurrenceId: Long, triggerAtMillis: Long, content: String, level: ReminderLevel) {
        scheduler.schedule(occurrenceId, triggerAtMillis, content, level)
    }

    override fun cancel(occurrenceId: Long) {
        scheduler.cancel(occurrenceId)
    }
}
