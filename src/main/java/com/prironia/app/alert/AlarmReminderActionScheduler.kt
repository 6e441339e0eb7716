package com.prironia.app.alert

import android.content.Context
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.scheduler.ReminderScheduler
import com.prironia.app.ui.create.ReminderCreationScheduler

/**
 * Forwards to ReminderScheduler, which is built on the application context so the caller's Context
 * is not retained. It schedules for the create screen too, whose replaced repeats it cancels.
 */
class AlarmReminderActionScheduler(
    context: Context
) : ReminderActionScheduler, ReminderCreationScheduler {
    private val scheduler = ReminderScheduler(context.applicationContext)

    override fun schedule(occurrenceId: Long, triggerAtMillis: Long, content: String, level: ReminderLevel) {
        scheduler.schedule(occurrenceId, triggerAtMillis, content, level)
    }

    override fun cancel(occurrenceId: Long) {
        scheduler.cancel(occurrenceId)
    }
}
