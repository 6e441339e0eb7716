package com.prironia.app.ui

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.prironia.app.data.ReminderRepository
import com.prironia.app.data.local.PrironiaDatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app's own database, emptied: the provider keeps one instance from test to test. */
internal fun emptiedRepository(context: Context): ReminderRepository {
    runBlocking(Dispatchers.IO) { PrironiaDatabaseProvider.database(context).clearAllTables() }
    return PrironiaDatabaseProvider.repository(context)
}

/** Due times of the alarm clocks set on the host (pre-alerts left out). */
internal fun alarmClockTimes(context: Context): List<Long> =
    shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { it.alarmClockInfo != null }
        .map { it.triggerAtMs }
        .sorted()

/**
 * Waits for [condition] while the main looper runs: the screens' view models work on
 * Dispatchers.Main, which a Compose wait alone does not run on the host.
 */
internal fun ComposeTestRule.waitWithMainLooper(condition: () -> Boolean) =
    waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
