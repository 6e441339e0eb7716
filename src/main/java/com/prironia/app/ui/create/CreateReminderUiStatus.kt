/*
 * Stages of creating a reminder, each given a label by CreateReminderScreenSpec.default().
 */
package com.prironia.app.ui.create

enum class CreateReminderUiStatus {
    EMPTY,
    READY_TO_CONFIRM,
    NEEDS_MANUAL_TIME,
    CREATING,
    CREATED,
    ERROR
}
