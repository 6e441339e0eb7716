/*
 * Snapshot of which reliability permissions are currently granted, read by
 * ReliabilityPermissionPlan.
 */
package com.prironia.app.nativeops

internal data class ReliabilityPermissionFlags(
    val notification: Boolean,
    val microphone: Boolean,
    val exactAlarm: Boolean,
    val battery: Boolean,
    val overlay: Boolean,
    val fullScreen: Boolean,
)
