/*
 * Lists the recurrence units a RepeatRule can use, with NONE as the default.
 */
package com.prironia.app.core.time

enum class RepeatFrequency {
    NONE,
    MINUTELY,
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
}
