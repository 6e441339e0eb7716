/*
 * Robolectric Compose tests of the today tab in the full PrironiaNativeActivity, logged in past
 * the login screen before each test. Reminders are stored through PrironiaAppHost, and the today
 * tab is opened. The tests check the time-ordered rows, the swipe gestures and the 现在去做 action
 * against the statuses of the stored occurrences.
 */
package com.prironia.app.ui.today

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.ui.PrironiaAppHost
import com.prironia.app.ui.skipLogin
import com.prironia.app.ui.waitFor
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TodayReminderScreenTest {
    private val app = PrironiaAppHost.app(onboarded = true)

    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    @Before
    fun home() = compose.skipLogin()

    /**
     * Keeps the current seconds and milliseconds and sets only the day, hour and minute. Called at
     * 15:42:17, remind("吃药", 9) stores today at 09:00:17, which the row shows as "09:00".
     */
    private fun remind(content: String, hour: Int, dayOffset: Int = 0) = PrironiaAppHost.add(
        app, content,
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, dayOffset)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
        }.timeInMillis,
    )

    @Test
    fun todaysRemindersAreListedByTimeAndSwipesCompleteOrEdit() {
        remind("晚上散步", 21)
        val medicine = remind("吃药", 9)
        remind("给妈妈打电话", 13)
        // Due tomorrow, so it must appear neither in today's rows nor in the count of 3.
        remind("明天的会", 10, dayOffset = 1)
        compose.onNodeWithText("今天").performClick()

        compose.waitFor(hasText("今日待办", substring = true))
        // Rows are picked out by the two spaces between time and text, so any other node
        // containing two spaces would join this list.
        val rows = compose.onAllNodes(hasText("  ", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].first().text }
        // Added in the order 21, 9, 13 but listed as 09, 13, 21, which shows the list is sorted by
        // time and not by insertion.
        assertEquals(listOf("09:00  吃药", "13:00  给妈妈打电话", "21:00  晚上散步"), rows)
        compose.onNodeWithText("今天有 3 个强提醒需要确认").assertExists()
        compose.onNodeWithText("下一条提醒").assertExists()

        // A right swipe completes the reminder; its one stored occurrence must turn DONE.
        compose.onNodeWithText("09:00  吃药").performTouchInput { swipeRight() }
        compose.waitFor("太棒了！")
        assertEquals(listOf(ReminderStatus.DONE), PrironiaAppHost.occurrences(app, medicine).map { it.status })

        // Reopens the tab and waits for the completed section before swiping the next row.
        compose.onNodeWithText("今天").performClick()
        compose.waitFor("已完成")
        // A left swipe opens the 创建 tab for editing, with the reminder's name filled in.
        compose.onNodeWithText("13:00  给妈妈打电话").performTouchInput { swipeLeft() }
        compose.onNodeWithText("创建").assertIsSelected()
        compose.onNode(hasSetTextAction() and hasText("事项名称") and hasText("给妈妈打电话")).assertExists()
    }

    /** 现在去做 starts the tapped reminder, as the alert's does; 我已完成 stays for when it is done. */
    @Test
    fun doItNowStartsTheTappedReminder() {
        val walk = remind("晚上散步", 21)
        compose.onNodeWithText("今天").performClick()
        compose.waitFor("21:00  晚上散步")
        compose.onNodeWithText("21:00  晚上散步").performClick()
        compose.onNodeWithText("现在去做").performClick()
        compose.waitFor("进行中")
        assertEquals(listOf(ReminderStatus.IN_PROGRESS), PrironiaAppHost.occurrences(app, walk).map { it.status })
    }
}
