package com.prironia.app.ui.all

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.QuietHours
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule
import com.prironia.app.ui.emptiedRepository
import com.prironia.app.ui.waitWithMainLooper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AllRemindersScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }
    private val repository = emptiedRepository(app)
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** Puts the screen up; the one place to change to reach it another way. */
    private fun show(screen: @Composable () -> Unit) = compose.setContent { MaterialTheme { screen() } }

    private fun remind(content: String, trigger: Long, rule: RepeatRule? = null): Long = runBlocking {
        repository.createReminderWithOccurrences(
            content, ReminderLevel.MEDIUM, if (rule == null) RepeatType.NONE else RepeatType.DAILY, trigger, now,
            repeatRule = rule, quietHours = QuietHours.default().copy(enabled = false),
        ).occurrences.first().id
    }

    private fun shows(vararg titles: String) = listOf("吃药", "交房租", "关火", "买花").forEach { title ->
        if (title in titles) compose.onNodeWithText(title).assertExists() else compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test
    fun repeatsAreOneRowAndTheFiltersNarrowTheList() {
        remind("吃药", now + 24 * hour, RepeatRule(RepeatFrequency.DAILY, occurrenceCount = 5))
        remind("交房租", now + 48 * hour)
        remind("关火", now - hour)
        runBlocking { repository.completeOccurrence(remind("买花", now - 2 * hour)) }
        show { AllRemindersScreen() }

        compose.waitWithMainLooper { compose.onAllNodes(hasText("全部(4)")).fetchSemanticsNodes().isNotEmpty() }
        shows("吃药", "交房租", "关火", "买花")
        compose.onNode(hasText("吃药") and hasText("重复 0/5", substring = true)).assertExists()
        compose.onNodeWithText("未完成(2)").performClick()
        shows("吃药", "交房租")
        compose.onNodeWithText("进行中(1)").performClick()
        shows("关火")
        compose.onNodeWithText("已完成(1)").performClick()
        shows("买花")
        compose.onNodeWithText("全部(4)").performClick()
        shows("吃药", "交房租", "关火", "买花")
    }

    @Test
    fun anOccurrenceHandedInOpensItsPanelWhoseButtonCompletesIt() {
        val rent = remind("交房租", now + 48 * hour)
        var consumed = 0
        var encouraged = 0
        show { AllRemindersScreen(initialOccurrenceId = rent, onInitialIntentConsumed = { consumed++ }, onOpenEncourage = { encouraged++ }) }

        compose.waitWithMainLooper { compose.onAllNodes(hasText("单击执行/查看")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, consumed)
        compose.onNodeWithText("已完成").performClick()
        compose.waitWithMainLooper { encouraged == 1 }
        assertEquals(ReminderStatus.DONE, runBlocking { repository.findOccurrenceItem(rent) }!!.occurrence.status)
    }
}
