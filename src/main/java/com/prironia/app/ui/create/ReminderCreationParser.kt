/*
 * Contract that turns free reminder text into a ParsedReminder.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder

interface ReminderCreationParser {
    fun parse(text: String): ParsedReminder
}
