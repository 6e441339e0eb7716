/*
 * Next step the permission setup flow should take, as chosen by ReliabilityPermissionPlan.
 */
package com.prironia.app.nativeops

internal enum class ReliabilityPermissionAction {
    REQUEST_RUNTIME,
    OPEN_EXACT_ALARM,
    OPEN_BATTERY,
    OPEN_OVERLAY,
    OPEN_FULL_SCREEN,
    OPEN_AUTOSTART,
    COMPLETE,
}
