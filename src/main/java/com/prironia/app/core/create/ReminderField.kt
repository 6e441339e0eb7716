/*
 * Of these, ReminderDraftValidator reports only CONTENT and TIME.
 */
package com.prironia.app.core.create

enum class ReminderField {
    CONTENT,
    TIME,
    REPEAT,
    LEVEL,
    ASSIGNEE
}
