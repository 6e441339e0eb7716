/*
 * Status values used by both reminders and occurrences, which default to UPCOMING.
 */
package com.prironia.app.core.model

enum class ReminderStatus { UPCOMING, IN_PROGRESS, DONE, CANCELED }
