package com.prironia.app.ui.today

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.ui.emptiedRepository
import com.prironia.app.ui.waitWithMainLooper
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TodayReminderScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }
    private val repository = emptiedRepository(app)

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** Puts the screen up; the one place to change to reach it another way. */
    private fun show(screen: @Composable () -> Unit) = compose.setContent { MaterialTheme { screen() } }

    private fun remind(content: String, hour: Int, dayOffset: Int = 0): Long = runBlocking {
        val trigger = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, dayOffset)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
        }.timeInMillis
        repository.createReminderWithFirstOccurrence(content, ReminderLevel.MEDIUM, RepeatType.NONE, trigger, trigger).occurrence.id
    }

    @Test
    fun todaysRemindersAreListedByTimeAndSwipesCompleteOrEdit() {
        remind("晚上散步", 21)
        val medicine = remind("吃药", 9)
        val call = remind("给妈妈打电话", 13)
        remind("明天的会", 10, dayOffset = 1)
        var encouraged = 0
        val edited = mutableListOf<Long>()
        show { TodayReminderScreen(onOpenEncourage = { encouraged++ }, onOpenEdit = { edited += it }) }

        compose.waitWithMainLooper { compose.onAllNodes(hasText("今日待办", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val rows = compose.onAllNodes(hasText("  ", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("09:00  吃药", "13:00  给妈妈打电话", "21:00  晚上散步"), rows)

        compose.onNodeWithText("09:00  吃药").performTouchInput { swipeRight() }
        compose.waitWithMainLooper { encouraged == 1 }
        assertEquals(ReminderStatus.DONE, runBlocking { repository.findOccurrenceItem(medicine) }!!.occurrence.status)
        compose.waitWithMainLooper { compose.onAllNodes(hasText("已完成")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("13:00  给妈妈打电话").performTouchInput { swipeLeft() }
        assertEquals(listOf(call), edited)
        compose.onNodeWithText("左滑修改").assertExists()
    }
}
