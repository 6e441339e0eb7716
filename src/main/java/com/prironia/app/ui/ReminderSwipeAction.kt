/*
 * Outcomes of a gesture on a reminder row: tap, edit or complete.
 */
package com.prironia.app.ui

enum class ReminderSwipeAction {
    TAP,
    EDIT,
    COMPLETE
}
