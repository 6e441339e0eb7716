/*
 * User actions on a single reminder occurrence, each identified by its occurrenceId.
 */
package com.prironia.app.ui.all

sealed class AllReminderIntent {
    /** 修改指定的提醒实例 */
    data class Edit(val occurrenceId: Long) : AllReminderIntent()

    /** 执行指定的提醒实例 */
    data class Execute(val occurrenceId: Long) : AllReminderIntent()
}
