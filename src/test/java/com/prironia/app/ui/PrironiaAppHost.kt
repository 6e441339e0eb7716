package com.prironia.app.ui

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.data.local.PrironiaDatabase
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.scheduler.ReminderReceiver
import kotlinx.coroutines.runBlocking

/** The app's host for the PrironiaApp tests: a fresh database, stored reminders, due broadcasts. */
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

    fun add(app: Application, content: String, triggerAtMillis: Long): ReminderRepositoryItem = runBlocking {
        PrironiaDatabaseProvider.repository(app).createReminderWithFirstOccurrence(
            content, ReminderLevel.STRONG, RepeatType.NONE, triggerAtMillis, triggerAtMillis,
        )
    }

    fun occurrences(app: Application, item: ReminderRepositoryItem) = runBlocking {
        PrironiaDatabaseProvider.repository(app).allRemindersSnapshot()
            .filter { it.reminder.id == item.reminder.id }
            .map { it.occurrence }
    }

    /** The alarm's REMINDER_DUE broadcast for this stored occurrence. */
    fun due(app: Application, item: ReminderRepositoryItem) {
        app.sendBroadcast(ReminderReceiver.intent(app, item.occurrence.id, item.reminder.content, item.reminder.level))
    }
}

internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

internal fun ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitFor(hasText(text), present)
