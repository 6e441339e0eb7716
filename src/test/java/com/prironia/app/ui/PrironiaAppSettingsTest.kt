/*
 * Exercises the me page's settings end to end: the default reminder level, quiet hours, the
 * reliability checks with the one-minute self-test and the sound switch, and the speech engine
 * order with its self-test. Each test starts onboarded, past the login overlay and on the me page.
 * Each checks its result both on screen and in the stores or database the settings write.
 * Conditions that read no screen are polled with the main looper running, so background work can
 * finish.
 */
package com.prironia.app.ui

import android.Manifest
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.alert.ReminderAudioPreference
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.nativeops.StandInBackend
import com.prironia.app.nativeops.UserReminderPreferences
import com.prironia.app.speech.SpeechEngineOption
import com.prironia.app.speech.SpeechEnginePriorityStore
import com.prironia.app.speech.recognized
import com.prironia.app.speech.systemRecognizer
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class PrironiaAppSettingsTest {
    private val app = PrironiaAppHost.app(onboarded = true)
    private val backend = StandInBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    /** Skips the login overlay (onboarded, no session) and opens the me page. */
    @Before
    fun openMe() {
        compose.skipLogin()
        compose.onNodeWithText("我的").performClick()
    }

    private fun open(entry: String) = compose.onNodeWithText(entry).performClick()

    /**
     * Switches to the create tab and types into the speech text field, found by its hint, so the
     * preview is parsed from that text.
     */
    private fun create(text: String) {
        compose.onNodeWithText("创建").performClick()
        compose.onNode(hasSetTextAction() and hasText("语音会转成这里的文字，也可手动修改")).performTextInput(text)
    }

    @Test
    fun theDefaultLevelPickedIsWhereANewReminderStarts() {
        open("默认提醒级别")
        compose.onNodeWithText("强提醒").performClick()
        compose.onNode(hasText("默认提醒级别") and hasText("强提醒")).assertExists()
        assertEquals(ReminderLevel.STRONG, UserReminderPreferences.readDefaultLevel(app))

        create("明天下午3点提醒我开会")
        compose.onNodeWithText("识别成功").assertExists()
        // A fresh create screen starts with the stored default level selected.
        compose.onNode(hasText("强提醒") and isSelected()).assertExists()
    }

    @Test
    fun savedQuietHoursAreSkippedByTheNextRepeatingReminder() {
        open("提醒可靠性体检")
        open("静默时间")
        compose.onNodeWithContentDescription("开始提前半小时").performClick()
        // One tap moves the start half an hour earlier and two taps move the end an hour later, so
        // the 22:30 - 06:00 these imply becomes the 22:00 - 07:00 checked below.
        repeat(2) { compose.onNodeWithContentDescription("结束推后半小时").performClick() }
        compose.onNodeWithText("保存静默时间").performClick()
        compose.onNode(hasText("静默时间") and hasText("22:00 - 07:00")).assertExists()

        create("从早上8点开始每2小时提醒我喝水")
        // Five taps on the count, and the wait below expects ten stored occurrences.
        repeat(5) { compose.onNodeWithContentDescription("增加次数").performClick() }
        compose.onNodeWithText("确认，让提个醒记住").performClick()
        val repository = PrironiaDatabaseProvider.repository(app)
        // Storing happens off the screen, so this polls the repository with the main looper idled.
        compose.waitWithMainLooper { runBlocking { repository.allRemindersSnapshot() }.size == 10 }
        // Ten even hours in a row reach 22:00 or 06:00 unless 22:00-07:00 is skipped.
        val hours = runBlocking { repository.allRemindersSnapshot() }
            .map { Calendar.getInstance().apply { timeInMillis = it.occurrence.triggerAtMillis }.get(Calendar.HOUR_OF_DAY) }
        assertTrue(hours.toString(), hours.all { it in 8..20 })
    }

    @Test
    fun reliabilityRowsShowTheirStateTheSelfTestIsScheduledAndTheSoundStaysOff() {
        // Notification permission is granted and microphone permission is not, so the two rows
        // differ.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open("提醒可靠性体检")
        compose.onNode(hasText("通知") and hasText("已开启")).assertExists()
        compose.onNode(hasText("麦克风") and hasText("需设置")).assertExists()

        val before = System.currentTimeMillis()
        compose.onNodeWithText("1分钟后台提醒自检").performClick()
        compose.waitFor("自检：等待 1 分钟后的提醒")
        // Passes for an alarm clock one minute after some moment between the tap and now; the host
        // leaves pre-alerts out.
        assertTrue(PrironiaAppHost.alarmClockTimes(app).any { it in before + 60_000L..System.currentTimeMillis() + 60_000L })

        compose.onNode(hasText("提醒声音") and isToggleable()).performClick()
        assertFalse(ReminderAudioPreference.isEnabled(app))
        // Recreating the activity shows that the switch is read back from the stored preference
        // rather than held in screen state.
        compose.activityRule.scenario.recreate()
        // The restarted activity opens at the login overlay again, so the path to the me page is
        // repeated.
        openMe()
        open("提醒可靠性体检")
        compose.onNode(hasText("提醒声音") and isToggleable()).assertIsOff()
    }

    @Test
    fun speechEnginesAreReorderedSavedReadBackAndSelfTested() {
        open("识别引擎")
        // The indexes choose among nodes that share a label; the read-back below is system, then
        // online API, then an empty third slot.
        compose.onAllNodesWithText("系统识别")[0].performClick()
        compose.onAllNodesWithText("在线 API")[1].performClick()
        compose.onNodeWithText("保存优先级").performClick()
        assertEquals(
            listOf(SpeechEngineOption.SYSTEM_SPEECH, SpeechEngineOption.ONLINE_API, null),
            SpeechEnginePriorityStore.readPriorityOptions(app),
        )
        // A change left unsaved is gone on return.
        compose.onAllNodesWithText("本地 Vosk")[2].performClick()
        compose.onNodeWithText("← 返回").performClick()
        open("识别引擎")
        compose.onNodeWithText("当前顺序：系统识别 → 在线 API").assertExists()

        compose.onNodeWithText("测试系统识别").performClick()
        // The test button makes the app create a system recognizer, and results can only be fed
        // once it exists.
        compose.waitWithMainLooper { systemRecognizer() != null }
        systemRecognizer()!!.triggerOnResults(recognized("提醒我喝水"))
        // The result arrives through the recognizer callback, so the success line is polled with
        // the looper running.
        compose.waitWithMainLooper { compose.onAllNodesWithText("系统识别 识别成功：提醒我喝水").fetchSemanticsNodes().isNotEmpty() }
    }
}
