/*
 * Applies a chosen default reminder level in three fixed steps: it updates the in-memory level
 * state, saves the preference, then returns the route to "me".
 */
package com.prironia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prironia.app.nativeops.UserReminderPreferences

internal class PrironiaAppDefaultLevelAction(
    private val appContext: Context,
    private val defaultReminderLevel: MutableState<String>,
    private val selectedRoute: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(level: String) {
        // The state keeps the raw string, while the saved preference receives the value produced
        // by toReminderLevel.
        setDefaultReminderLevel(defaultReminderLevel, level)
        UserReminderPreferences.saveDefaultLevel(appContext, level.toReminderLevel())
        // Navigation runs last, after the state update and the save.
        setSelectedRoute(selectedRoute, "me")
    }
}
