/*
 * Maps a horizontal drag to an action by comparing it with 40% of the row width.
 */
package com.prironia.app.ui

object ReminderSwipeClassifier {
    const val TRIGGER_RATIO = 0.4f

    fun classify(deltaPx: Float, widthPx: Float): ReminderSwipeAction {
        if (widthPx <= 0f) return ReminderSwipeAction.TAP
        // With width 500 the threshold is 200: delta -250 gives EDIT, 220 gives COMPLETE and 150
        // gives TAP.
        val threshold = widthPx * TRIGGER_RATIO
        return when {
            deltaPx <= -threshold -> ReminderSwipeAction.EDIT
            deltaPx >= threshold -> ReminderSwipeAction.COMPLETE
            else -> ReminderSwipeAction.TAP
        }
    }
}
