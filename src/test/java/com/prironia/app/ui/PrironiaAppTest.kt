/*
 * Runs the main activity onboarded and past the login overlay, with reminders stored straight
 * through the host, and checks the home list, tab navigation and the due-reminder alert. Each
 * check on screen is paired with the stored occurrence statuses, read from the repository snapshot
 * by reminder id.
 */
package com.prironia.app.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.data.ReminderRepositoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class PrironiaAppTest {
    private val app = PrironiaAppHost.app(onboarded = true)
    /**
     * Read once per test, so every trigger time is set relative to the same instant.
     */
    private val now = System.currentTimeMillis()

    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    @Before
    fun home() = compose.skipLogin()

    /**
     * Statuses of every occurrence of the item's reminder; a reminder with no repeat gives a
     * one-element list.
     */
    private fun statuses(item: ReminderRepositoryItem) = PrironiaAppHost.occurrences(app, item).map { it.status }

    @Test
    fun homeListsTheNextRemindersAndSwipeRightCompletesOneWithEncouragement() {
        val tea = PrironiaAppHost.add(app, "泡茶", now + 3_600_000L)
        PrironiaAppHost.add(app, "买菜", now + 7_200_000L)
        compose.waitFor(hasText("买菜") and hasClickAction())
        // Two pending reminders are counted once the later one has appeared.
        compose.onNodeWithText("待办 2 条").assertExists()

        compose.row("泡茶").performTouchInput { swipeRight() }
        compose.waitFor("「泡茶」已完成")
        // Swiping marks the occurrence done before the message is dismissed.
        assertEquals(listOf(ReminderStatus.DONE), statuses(tea))

        compose.onNodeWithText("好的，继续努力 →").performClick()
        // Dismissing the message leaves the count at one, with the other row still listed.
        compose.onNodeWithText("待办 1 条").assertExists()
        compose.row("买菜").assertExists()
    }

    @Test
    fun tabsSwitchRoutesAndBackReturnsToTheParentPage() {
        for (tab in listOf("所有", "创建", "今天", "我的", "首页")) {
            compose.onNodeWithText(tab).performClick()
            // Each tab becomes selected as it is tapped, in a loop that ends back on home.
            compose.onNodeWithText(tab).assertIsSelected()
        }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("默认提醒级别").performClick()
        compose.onNodeWithText("← 返回").performClick()
        // Back from a settings page lands on the me tab it was opened from, not on home.
        compose.onNodeWithText("我的").assertIsSelected()
        compose.onNodeWithText("默认提醒级别").assertExists()
    }

    @Test
    fun aDueReminderShowsTheAlertOverTheRouteToCompleteSnoozeOrStopRinging() {
        // All three are due now and are shown one at a time through REMINDER_DUE broadcasts.
        val tea = PrironiaAppHost.add(app, "泡茶", now)
        val pills = PrironiaAppHost.add(app, "吃药", now)
        val stove = PrironiaAppHost.add(app, "关火", now)
        compose.onNodeWithText("今天").performClick()

        PrironiaAppHost.due(app, tea)
        compose.waitFor("提醒到了")
        compose.onNodeWithText("已完成").performClick()
        compose.waitFor("提醒到了", present = false)
        // The alert is drawn over the current route, so closing it leaves today selected.
        compose.onNodeWithText("今天").assertIsSelected()
        assertEquals(listOf(ReminderStatus.DONE), statuses(tea))

        PrironiaAppHost.due(app, pills)
        compose.waitFor("提醒到了")
        // Five taps bring the snooze button to ten minutes.
        repeat(5) { compose.onNodeWithContentDescription("增加分钟").performClick() }
        val before = System.currentTimeMillis()
        compose.onNodeWithText("推迟 10分钟").performClick()
        compose.waitFor("提醒到了", present = false)
        val snoozed = PrironiaAppHost.occurrences(app, pills).single { it.status == ReminderStatus.UPCOMING }
        // The new trigger is ten minutes after some moment between the tap and this check.
        assertTrue(snoozed.triggerAtMillis in before + 600_000L..System.currentTimeMillis() + 600_000L)

        PrironiaAppHost.due(app, stove)
        compose.waitFor("提醒到了")
        // The host records the service start without running it: this is what the service records once it rings.
        ActiveReminderStore.markRinging(app, stove.occurrence.id)
        compose.onNodeWithText("先停止响铃").performClick()
        compose.waitFor("响铃已停止，提醒仍保留在这里")
        assertFalse(ActiveReminderStore.current(app)!!.ringing)
        // Stopping the ringing leaves the alert up and the occurrence upcoming.
        assertEquals(listOf(ReminderStatus.UPCOMING), statuses(stove))
    }
}
