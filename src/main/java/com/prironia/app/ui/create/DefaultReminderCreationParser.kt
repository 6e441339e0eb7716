/*
 * Default parser that passes each text unchanged to AccuracyFirstReminderCreationParser and
 * returns its result.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder

object DefaultReminderCreationParser : ReminderCreationParser {
    override fun parse(text: String): ParsedReminder = AccuracyFirstReminderCreationParser.parse(text)
}
