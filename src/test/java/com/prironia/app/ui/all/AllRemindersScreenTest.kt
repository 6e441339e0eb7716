/*
 * Checks the all-reminders list. A repeating reminder shows as one row with its progress, the four
 * status filters count and narrow the rows, and a tap on a home row opens this list with that
 * reminder's panel just once. Reminders are stored through the host before the list is opened.
 */
package com.prironia.app.ui.all

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.ui.PrironiaAppHost
import com.prironia.app.ui.row
import com.prironia.app.ui.skipLogin
import com.prironia.app.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AllRemindersScreenTest {
    private val app = PrironiaAppHost.app(onboarded = true)
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis()

    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    @Before
    fun home() = compose.skipLogin()

    /**
     * Asserts that each of the four titles is shown exactly when it is named.
     */
    private fun shows(vararg titles: String) = listOf("吃药", "交房租", "关火", "买花").forEach { title ->
        if (title in titles) compose.onNodeWithText(title).assertExists() else compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test
    fun repeatsAreOneRowAndTheFiltersNarrowTheList() {
        // Five daily occurrences from tomorrow, counted as one row of the four.
        PrironiaAppHost.add(app, "吃药", now + 24 * hour, RepeatRule(RepeatFrequency.DAILY, occurrenceCount = 5))
        PrironiaAppHost.add(app, "交房租", now + 48 * hour)
        PrironiaAppHost.add(app, "关火", now - hour)
        val flowers = PrironiaAppHost.add(app, "买花", now - 2 * hour)
        // Completed directly in the repository, so it counts under done.
        runBlocking { PrironiaDatabaseProvider.repository(app).completeOccurrence(flowers.occurrence.id) }
        compose.onNodeWithText("所有").performClick()

        // Waiting on the total lets the list load before the rows are checked.
        compose.waitFor("全部(4)")
        shows("吃药", "交房租", "关火", "买花")
        // The repeating row's progress reads none of five done.
        compose.onNode(hasText("吃药") and hasText("重复 0/5", substring = true)).assertExists()
        // The two future reminders are unfinished, the one an hour overdue is in progress, and the
        // completed one is done.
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
    fun tappingAHomeRowOpensAllWithItsPanelWhoseButtonCompletesIt() {
        val rent = PrironiaAppHost.add(app, "交房租", now + 48 * hour)
        compose.waitFor(hasText("交房租") and hasClickAction())
        // Tapping a home row switches to the all tab with that reminder's panel open.
        compose.row("交房租").performClick()

        compose.onNodeWithText("所有").assertIsSelected()
        compose.waitFor("单击执行/查看")
        compose.onNodeWithText("已完成").performClick()
        compose.waitFor("太棒了！")
        // The panel's done button completes the reminder's only occurrence.
        assertEquals(listOf(ReminderStatus.DONE), PrironiaAppHost.occurrences(app, rent).map { it.status })
        // The tap was handed over once: all opens again without the panel.
        compose.onNodeWithText("所有").performClick()
        compose.waitFor("全部(1)")
        compose.onNodeWithText("单击执行/查看").assertDoesNotExist()
    }
}
