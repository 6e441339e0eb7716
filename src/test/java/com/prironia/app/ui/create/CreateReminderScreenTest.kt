package com.prironia.app.ui.create

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.nativeops.NativeFamilyCenter
import com.prironia.app.nativeops.StandInBackend
import com.prironia.app.speech.SpeechEngineOption
import com.prironia.app.speech.SpeechEnginePriorityStore
import com.prironia.app.speech.recognized
import com.prironia.app.speech.systemRecognizer
import com.prironia.app.ui.PrironiaAppHost
import com.prironia.app.ui.PrironiaAppHost.alarmClockTimes
import com.prironia.app.ui.skipLogin
import com.prironia.app.ui.waitFor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class CreateReminderScreenTest {
    private val app = PrironiaAppHost.app(onboarded = true)
    private val backend = StandInBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    @Before
    fun openCreate() {
        compose.skipLogin()
        compose.onNodeWithText("创建").performClick()
    }

    /**
     * The speech text field, found by its hint text.
     */
    private val input = hasSetTextAction() and hasText("语音会转成这里的文字，也可手动修改")

    /**
     * Clearing first keeps earlier text from joining the new input.
     */
    private fun type(text: String) = compose.onNode(input).run {
        performTextClearance()
        performTextInput(text)
    }

    /** Confirms; once stored, the app goes home. */
    private fun confirm(): List<ReminderRepositoryItem> {
        compose.onNodeWithText("确认，让提个醒记住").performClick()
        // Home being selected is the sign that storing finished, so the snapshot is read only
        // after it.
        compose.waitFor(hasText("首页") and isSelected())
        return PrironiaAppHost.all(app)
    }

    /**
     * Distinct is taken on the millis, so five days at 8:30 give five "8:30" entries rather than
     * one.
     */
    private fun clockOf(times: List<Long>) = times.distinct().map { SimpleDateFormat("H:mm", Locale.CHINA).format(Date(it)) }

    private fun shown(millis: Long) = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(millis))

    @Test
    fun typedTextIsPreviewedAndConfirmStoresItWithItsAlarm() {
        val typedAt = System.currentTimeMillis()
        type("5分钟后提醒我关火")
        compose.onNodeWithText("识别成功").assertExists()
        compose.onNode(hasSetTextAction() and hasText("事项名称") and hasText("关火")).assertExists()
        // The minute may change between typing and this check, so either minute passes.
        compose.onNode(hasText(shown(typedAt + 300_000L)) or hasText(shown(System.currentTimeMillis() + 300_000L))).assertExists()
        compose.onNode(hasText("强提醒") and isSelected()).assertExists()
        compose.onNodeWithText("不重复").assertExists()

        val item = confirm().single()
        assertEquals(listOf("关火", ReminderLevel.STRONG), listOf(item.reminder.content, item.reminder.level))
        val trigger = item.occurrence.triggerAtMillis
        // The trigger must lie more than four and at most five minutes after creation.
        assertTrue(trigger - item.reminder.createdAtMillis in 240_001L..300_000L)
        // The only alarm clock set is at the stored trigger.
        assertEquals(listOf(trigger), alarmClockTimes(app))
    }

    @Test
    fun aMissingTimeIsPickedBeforeConfirming() {
        type("提醒我交房租")
        compose.onNodeWithText("需要确认").assertExists()
        compose.onNodeWithText("确认，让提个醒记住").assertIsNotEnabled()
        // Moves the picker one day ahead; the assertion below expects its time at the next whole
        // hour.
        compose.onNodeWithContentDescription("增加日").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("识别成功").assertExists()
        compose.onNodeWithText("确认，让提个醒记住").assertIsEnabled()

        val item = confirm().single()
        assertEquals("交房租", item.reminder.content)
        // For example, typed at 14:20, the stored trigger is tomorrow at 15:00 with minute 0.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1); add(Calendar.DAY_OF_MONTH, 1) }
        val picked = Calendar.getInstance().apply { timeInMillis = item.occurrence.triggerAtMillis }
        assertEquals(
            listOf(tomorrow.get(Calendar.DAY_OF_YEAR), tomorrow.get(Calendar.HOUR_OF_DAY), 0),
            listOf(picked.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)),
        )
        assertEquals(listOf(item.occurrence.triggerAtMillis), alarmClockTimes(app))
    }

    @Test
    fun spokenTextFillsTheFieldAndThePreview() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SpeechEnginePriorityStore.savePriorityOrder(app, listOf(SpeechEngineOption.SYSTEM_SPEECH))

        compose.onNodeWithContentDescription("麦克风").performClick()
        compose.waitUntil(10_000) { systemRecognizer() != null }
        val recognizer = systemRecognizer()!!
        recognizer.triggerOnReadyForSpeech(null)
        compose.onNodeWithText("正在听…").assertExists()
        recognizer.triggerOnPartialResults(recognized("5分钟后"))
        compose.onNode(input and hasText("5分钟后")).assertExists()
        recognizer.triggerOnResults(recognized("5分钟后提醒我关火"))

        compose.onNode(input and hasText("5分钟后提醒我关火")).assertExists()
        compose.onNodeWithText("识别完成").assertExists()
        compose.onNode(hasSetTextAction() and hasText("事项名称") and hasText("关火")).assertExists()
        compose.onNodeWithText("识别成功").assertExists()
    }

    /**
     * Today springs forward at 02:00 (a 23-hour day; the zone puts now near noon); the backend's
     * correction of a text without a time names tomorrow.
     */
    @Test
    fun aCorrectionForTomorrowStaysTomorrowAcrossASpringForwardDay() {
        val zone = TimeZone.getDefault()
        // This offset puts local time at noon. At UTC hour 3 it is 45 % 24 - 12 = 9 hours, and 3 +
        // 9 = 12. At UTC hour 20 it is 28 % 24 - 12 = -8, and 20 - 8 = 12. It always lies between
        // -12 and 11 hours.
        val offset = ((12 - (System.currentTimeMillis() / 3_600_000L % 24).toInt() + 36) % 24 - 12) * 3_600_000
        val today = Calendar.getInstance(SimpleTimeZone(offset, "noon"))
        // Today's date in the fixed noon zone, before any daylight rule applies.
        val (month, day) = today.get(Calendar.MONTH) to today.get(Calendar.DAY_OF_MONTH)
        // A zone with the same raw offset whose daylight time starts today at 02:00 (a day-of-week
        // of 0 means the exact date) and ends six months later on the 1st at 02:00.
        TimeZone.setDefault(SimpleTimeZone(offset, "spring", month, day, 0, 7_200_000, (month + 6) % 12, 1, 0, 7_200_000))
        try {
            // Calendar adds the day on the wall clock, so tomorrow keeps the same local hour
            // although today is only 23 hours long; seconds are then dropped.
            val tomorrow = Calendar.getInstance().apply {
                add(Calendar.HOUR_OF_DAY, 1)
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // ISO time carrying the zone offset of tomorrow's instant.
            val remindTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(tomorrow.time)
            val draft = """{"content":"交水费","remind_time":"$remindTime"}"""
            // The parse route answers with the draft only when the request mentions the content;
            // any other request gets 404 and an empty object.
            backend.route("/api/reminders/parse") { exchange ->
                val asked = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8).contains("交水费")
                val body = (if (asked) """{"ok":true,"status":"parsed","confidence":0.9,"draft":$draft}""" else "{}").toByteArray()
                exchange.sendResponseHeaders(if (asked) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            type("提醒我交水费")
            compose.waitFor("识别成功")
            // The stored trigger is the draft's instant to the millisecond.
            assertEquals(tomorrow.timeInMillis, confirm().single().occurrence.triggerAtMillis)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Signed in with a family, a member picked as assignee stays picked when the text is typed again. */
    @Test
    fun aPickedAssigneeStaysWhenTheTextChanges() {
        // Sign-up leaves a session, under which the family is created with the new user as its
        // single member.
        StandInBackend.signUp(app, "小林")
        val family = runBlocking { NativeFamilyCenter.createFamily(app, "王家") }.families.single()
        // Leaving create and coming back opens it again with the family in place.
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithText("创建").performClick()
        type("5分钟后提醒我关火")
        compose.waitFor("小林")
        compose.onNodeWithText("小林").performClick()
        // Replacing the text reparses the preview, and the pick must survive it.
        compose.onNode(input).performTextReplacement("10分钟后提醒我关火")

        val reminder = confirm().single().reminder
        assertEquals(
            listOf(family.id, family.members.single().userId, "小林"),
            listOf(reminder.familyId, reminder.assignedToUserId, reminder.assigneeLabel),
        )
    }

    /** The edit target comes from swiping the first home row left, as a user edits. */
    @Test
    fun aDailyReminderIsCreatedAndItsEditReplacesTheFutureOccurrences() {
        type("每天早上8点半提醒我吃药")
        // Parsing selects daily with a count of five.
        compose.onNode(hasText("每天") and isSelected()).assertExists()
        compose.onNodeWithText("5 次").assertExists()
        val created = confirm()
        val eightOClock = created.map { it.occurrence.triggerAtMillis }
        assertEquals(List(5) { "8:30" }, clockOf(eightOClock))
        assertEquals(RepeatType.DAILY, created.first().reminder.repeatType)
        assertEquals(eightOClock, alarmClockTimes(app))

        // Swiping the first matching home row left opens that reminder for editing in create, with
        // its text prefilled.
        compose.onAllNodes(hasText("吃药") and hasClickAction()).onFirst().performTouchInput { swipeLeft() }
        compose.onNodeWithText("创建").assertIsSelected()
        compose.onNode(input and hasText("吃药")).assertExists()
        type("每天早上9点提醒我吃药")
        val edited = confirm()

        // Editing cancels the earlier occurrences and stores five new ones under the same
        // reminder.
        val live = edited.filter { it.occurrence.status == ReminderStatus.UPCOMING }
        assertEquals(List(5) { "9:00" }, clockOf(live.map { it.occurrence.triggerAtMillis }))
        assertEquals(eightOClock, edited.filter { it.occurrence.status == ReminderStatus.CANCELED }.map { it.occurrence.triggerAtMillis })
        assertEquals(setOf(created.first().reminder.id), edited.map { it.reminder.id }.toSet())
        // Only the live occurrences keep alarm clocks.
        assertEquals(live.map { it.occurrence.triggerAtMillis }, alarmClockTimes(app))
    }
}
