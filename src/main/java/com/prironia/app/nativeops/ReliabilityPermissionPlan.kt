/*
 * Picks the single next permission step from the granted flags in a fixed priority order, so
 * missing runtime permissions are always handled before any settings screen.
 */
package com.prironia.app.nativeops

internal object ReliabilityPermissionPlan {
    fun next(
        flags: ReliabilityPermissionFlags,
        requiresVendorAutostart: Boolean = false,
        vendorAutostartConfirmed: Boolean = true,
    ): ReliabilityPermissionAction {
        return when {
            !flags.notification || !flags.microphone -> ReliabilityPermissionAction.REQUEST_RUNTIME
            !flags.exactAlarm -> ReliabilityPermissionAction.OPEN_EXACT_ALARM
            !flags.battery -> ReliabilityPermissionAction.OPEN_BATTERY
            !flags.overlay -> ReliabilityPermissionAction.OPEN_OVERLAY
            !flags.fullScreen -> ReliabilityPermissionAction.OPEN_FULL_SCREEN
            // Autostart is requested only when the vendor needs it and it is unconfirmed; with the
            // defaults, all flags true yields COMPLETE.
            requiresVendorAutostart && !vendorAutostartConfirmed -> ReliabilityPermissionAction.OPEN_AUTOSTART
            else -> ReliabilityPermissionAction.COMPLETE
        }
    }
}
