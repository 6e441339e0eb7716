/*
 * DUE is set by activate, ACTION by openForAction in the store.
 */
package com.prironia.app.alert

enum class ActiveReminderMode {
    DUE,
    ACTION
}
