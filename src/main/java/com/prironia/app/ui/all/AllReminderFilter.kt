/*
 * Filter options for the reminder list, each labelled in AllRemindersScreenSpec.default.
 */
package com.prironia.app.ui.all

enum class AllReminderFilter {
    ALL,
    UPCOMING,
    IN_PROGRESS,
    DONE,
}
