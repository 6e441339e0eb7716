/*
 * A callback that takes edited quiet hours, sets them in the UI state, saves them to
 * UserReminderPreferences, shows a short toast and then navigates back.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prironia.app.core.time.QuietHours
import com.prironia.app.nativeops.UserReminderPreferences

internal class SaveQuietHoursAction(
    private val appContext: Context,
    private val context: Context,
    private val quietHours: MutableState<QuietHours>,
    private val selectedRoute: MutableState<String>,
) : (QuietHours) -> Unit {
    override fun invoke(updated: QuietHours) {
        // The in-memory state is set before the save call, so the screen reflects the new hours
        // even while the save is still running.
        quietHours.value = updated
        UserReminderPreferences.saveQuietHours(appContext, updated)
        Toast.makeText(context, "静默时间已保存", Toast.LENGTH_SHORT).show()
        // Once the save has run, the route is set to the reliability hub.
        selectedRoute.value = "reliabilityHub"
    }
}
