/*
 * Enumerates three alert actions; no behaviour is attached to them here.
 */
package com.prironia.app.alert

enum class AlertAction {
    ACKNOWLEDGE,
    SNOOZE_5_MINUTES,
    STOP_SERVICE
}
