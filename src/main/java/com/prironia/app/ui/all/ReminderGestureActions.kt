package com.prironia.app.ui.all

/**
 * リマインダーのジェスチャー操作。
 */
interface ReminderGestureActions {
    /** 指定した発生回を完了にする。 */
    suspend fun completeOccurrence(occurrenceId: Long)
}
