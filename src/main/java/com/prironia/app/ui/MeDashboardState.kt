/*
 * Holds total, active and completed counts plus a completion percentage.
 */
package com.prironia.app.ui

data class MeDashboardState(
    val totalCount: Int,
    val activeCount: Int,
    val completedCount: Int,
    val completionPercent: Int
)
