/*
 * Supplies a new Calendar set to the current time on each call.
 */
package com.prironia.app.data

import java.util.Calendar

internal object NowCalendarProvider : () -> Calendar {
    override fun invoke(): Calendar = Calendar.getInstance()
}
