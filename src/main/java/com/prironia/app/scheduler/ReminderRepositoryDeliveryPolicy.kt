/*
 * Maps the status found in the repository to a delivery decision: UPCOMING always delivers, a
 * missing row defers to the stored pending match, and every other status drops the reminder.
 */
package com.prironia.app.scheduler

import com.prironia.app.core.model.ReminderStatus

object ReminderRepositoryDeliveryPolicy {
    fun shouldDeliver(
        repositoryStatus: ReminderStatus?,
        hasStoredPendingMatch: Boolean,
    ): Boolean = when (repositoryStatus) {
        ReminderStatus.UPCOMING -> true
        null -> hasStoredPendingMatch
        else -> false
    }
}
