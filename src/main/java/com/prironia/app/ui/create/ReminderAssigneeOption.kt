/*
 * A person a reminder can be assigned to. SELF has no family or user id and is labelled 自己.
 */
package com.prironia.app.ui.create

data class ReminderAssigneeOption(
    val familyId: Int?,
    val userId: Int?,
    val label: String,
) {
    companion object {
        val SELF = ReminderAssigneeOption(
            familyId = null,
            userId = null,
            label = "自己",
        )
    }
}
