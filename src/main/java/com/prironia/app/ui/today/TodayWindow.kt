package com.prironia.app.ui.today

/**
 * Half-open range: start is included, end is not.
 */
data class TodayWindow(
    val startInclusiveMillis: Long,
    val endExclusiveMillis: Long,
)
