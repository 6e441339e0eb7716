package com.prironia.app.ui

import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.QuietHours
import com.prironia.app.core.time.RepeatRule
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.data.local.PrironiaDatabase
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.scheduler.ReminderReceiver
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app's host for the tests run through PrironiaApp: a fresh database, stored reminders, alarms, due broadcasts. */
internal object PrironiaAppHost {
    /** This test's application, with a database of its own and, when asked, onboarding done. */
    fun app(onboarded: Boolean): Application {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PrironiaDatabaseProvider::class.java.getDeclaredField("database").apply {
            isAccessible = true
            (get(null) as PrironiaDatabase?)?.close()
            set(null, null)
        }
        if (onboarded) {
            NativeOnboardingStateStore.acceptPrivacy(app)
            NativeOnboardingStateStore.completeReliabilityGuide(app)
        }
        return app
    }

    /** A strong reminder stored with its occurrences (daily by [rule] when given), quiet hours off; its first occurrence. */
    fun add(app: Application, content: String, triggerAtMillis: Long, rule: RepeatRule? = null): ReminderRepositoryItem = runBlocking {
        val created = PrironiaDatabaseProvider.repository(app).createReminderWithOccurrences(
            content, ReminderLevel.STRONG, if (rule == null) RepeatType.NONE else RepeatType.DAILY, triggerAtMillis, triggerAtMillis,
            repeatRule = rule, quietHours = QuietHours.default().copy(enabled = false),
        )
        ReminderRepositoryItem(created.reminder, created.occurrences.first())
    }

    fun all(app: Application) = runBlocking { PrironiaDatabaseProvider.repository(app).allRemindersSnapshot() }

    fun occurrences(app: Application, item: ReminderRepositoryItem) =
        all(app).filter { it.reminder.id == item.reminder.id }.map { it.occurrence }

    /** Due times of the alarm clocks set on the host (pre-alerts left out). */
    fun alarmClockTimes(app: Application): List<Long> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { it.alarmClockInfo != null }
            .map { it.triggerAtMs }
            .sorted()

    /** The alarm's REMINDER_DUE broadcast for this stored occurrence. */
    fun due(app: Application, item: ReminderRepositoryItem) {
        app.sendBroadcast(ReminderReceiver.intent(app, item.occurrence.id, item.reminder.content, item.reminder.level))
    }
}

/** Onboarded without a session, the app starts at the login overlay; its skip goes home. */
internal fun ComposeTestRule.skipLogin() = onNodeWithText("稍后再说，先使用本机提醒").performClick().let {}

/** A reminder's row in the home, today or all list. */
internal fun ComposeTestRule.row(content: String) = onNode(hasText(content) and hasClickAction())

internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

internal fun ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitFor(hasText(text), present)

/** Waits for [condition] while the main looper runs, for conditions that read no screen. */
internal fun ComposeTestRule.waitWithMainLooper(condition: () -> Boolean) =
    waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
