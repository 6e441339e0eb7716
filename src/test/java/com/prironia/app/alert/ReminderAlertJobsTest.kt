/*
 * Drives the reminder alert path end to end under Robolectric. A due broadcast to ReminderReceiver
 * opens PrironiaNativeActivity and posts a notification. The started ReminderAlertService then
 * vibrates, rings and speaks according to the level and the sound preference. Other cases cover
 * scheduled pre-alert stages, the stop, snooze and acknowledge actions, and the dropping of an
 * alarm whose occurrence is already done. Every test depends on `AlertHost.setUp` before and
 * `tearDown` after, which reset the sound players and the shared database.
 */
package com.prironia.app.alert

import android.app.Notification
import android.content.Intent
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.alert.AlertHost.app
import com.prironia.app.alert.AlertHost.fire
import com.prironia.app.alert.AlertHost.intent
import com.prironia.app.alert.AlertHost.text
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.scheduler.ReminderPreAlertReceiver
import com.prironia.app.scheduler.ReminderReceiver
import com.prironia.app.scheduler.ReminderScheduler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderAlertJobsTest {
    /**
     * JUnit makes a new instance per test, so `now` is taken once per test. Timing bounds below
     * are measured from it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() = AlertHost.setUp()

    @After
    fun tearDown() = AlertHost.tearDown()

    /** The due broadcast for a stored occurrence, as its alarm sends it; returns the screen it opens. */
    private fun due(id: Long, content: String, level: ReminderLevel): Intent {
        // Sends the due broadcast directly instead of firing an alarm, so no scheduling is needed
        // for this path.
        app.sendBroadcast(ReminderReceiver.intent(app, id, content, level))
        AlertHost.waitUntil("the due reminder") { shadowOf(app).peekNextStartedActivity() != null }
        // Consumes the queued activity start, so later checks of `nextStartedActivity` see only
        // newer starts.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Yields null when the occurrence no longer exists.
     */
    private fun status(id: Long) = runBlocking { AlertHost.repository.findOccurrenceItem(id)?.occurrence?.status }

    @Test
    fun aDueMediumReminderRingsWithItsNotificationAndOpensTheAlert() {
        val id = AlertHost.stored("吃药", ReminderLevel.MEDIUM, now)
        val opened = due(id, "吃药", ReminderLevel.MEDIUM)
        assertEquals(PrironiaNativeActivity::class.java.name, opened.component?.className)
        assertEquals(id, opened.getLongExtra(ActiveReminderStore.EXTRA_OCCURRENCE_ID, 0L))
        val posted = AlertHost.notifications().single()
        assertEquals("吃药", posted.text())
        assertNotNull(posted.fullScreenIntent)
        // A MEDIUM reminder offers two actions, done and snooze 5 minutes; the STRONG case below
        // adds a third.
        assertEquals(listOf("已完成", "推迟5分钟"), posted.actions.map { it.title.toString() })

        // Runs the service start that the due receiver queued.
        val service = AlertHost.runStarted(ReminderAlertService::class.java)
        assertTrue(AlertHost.vibrating())
        assertTrue(AlertHost.soundPlaying())
        assertEquals("吃药 的时间到了", AlertHost.spoken())
        assertTrue(ActiveReminderStore.current(app)!!.ringing)
        // A MEDIUM ring does not put the service in the foreground.
        assertNull(shadowOf(service.get()).lastForegroundNotification)
        service.destroy()
    }

    @Test
    fun aStrongReminderRingsInTheForegroundAndAStaleOneIsCancelled() {
        val id = AlertHost.stored("开会", ReminderLevel.STRONG, now)
        due(id, "开会", ReminderLevel.STRONG)
        val service = AlertHost.runStarted(ReminderAlertService::class.java)
        val persistent = shadowOf(service.get()).lastForegroundNotification
        assertEquals("开会", persistent.text())
        // The foreground notification is ongoing, so the user cannot swipe it away while the
        // strong alert lasts.
        assertTrue(persistent.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("已完成", "推迟5分钟", "停止响铃"), persistent.actions.map { it.title.toString() })
        assertTrue(AlertHost.soundPlaying())
        service.destroy()

        // Sets up an occurrence one minute ahead that is completed before its alarm is scheduled
        // and its due broadcast sent.
        val stale = AlertHost.stored("旧的", ReminderLevel.STRONG, now + 60_000L)
        runBlocking { AlertHost.repository.completeOccurrence(stale) }
        ReminderScheduler(app).schedule(stale, now + 60_000L, "旧的", ReminderLevel.STRONG)
        app.sendBroadcast(ReminderReceiver.intent(app, stale, "旧的", ReminderLevel.STRONG))
        // `id` never got an alarm through ReminderScheduler, so an empty list means the receiver
        // cancelled the stale occurrence's alarm.
        AlertHost.waitUntil("the stale alarm to go") { AlertHost.alarms(ReminderReceiver::class.java).isEmpty() }
        assertNull(shadowOf(app).nextStartedActivity)
        // The stale broadcast opened no screen and left the active reminder as the first one.
        assertEquals(id, ActiveReminderStore.current(app)?.occurrenceId)
    }

    @Test
    fun preAlertsPostTheBannerThenStartEachStage() {
        // The trigger is 15 minutes (900,000 ms) ahead, and every pre-alert step is expected at
        // trigger plus its offset.
        val trigger = now + 15 * 60_000L
        val id = AlertHost.stored("出门", ReminderLevel.MEDIUM, trigger)
        ReminderScheduler(app).schedule(id, trigger, "出门", ReminderLevel.MEDIUM)
        val steps = AlertHost.alarms(ReminderPreAlertReceiver::class.java)
        // Alarms are sorted by time, so this equality also requires `scheduledSteps()` to be in
        // ascending time order.
        assertEquals(ReminderEscalationPolicy.scheduledSteps().map { trigger + it.offsetFromDueMillis }, steps.map { it.triggerAtTime })

        fire(steps[0])
        AlertHost.waitUntil("the banner") { AlertHost.notifications().isNotEmpty() }
        // The first step posts only a banner, on the pre-alert channel.
        assertEquals(ReminderDueNotifier.CHANNEL_PRE_ALERT, AlertHost.notifications().single().channelId)

        fire(steps[1])
        AlertHost.waitUntil("the small window") { shadowOf(app).peekNextStartedService() != null }
        val service = AlertHost.runStarted(ReminderAlertService::class.java)
        // The second step starts the service, and its notification on the service channel replaces
        // the banner, leaving a single one.
        assertEquals(ReminderAlertService.CHANNEL_ID, AlertHost.notifications().single().channelId)
        val checks = listOf(AlertHost::vibrating, AlertHost::soundPlaying, { AlertHost.spoken() == "出门 的时间到了" })
        // Pairs the third, fourth and fifth steps with vibration, sound and speech; `zip` stops at
        // the shorter list. Each check must be false before its step fires and true after. Every
        // new start goes to the same service controller.
        steps.drop(2).zip(checks).forEach { (step, started) ->
            assertFalse(started())
            fire(step)
            // The wait message is the step's stage extra, so a timeout names the stage.
            AlertHost.waitUntil(step.intent().getStringExtra("com.prironia.app.extra.PRE_ALERT_STAGE")!!) {
                shadowOf(app).peekNextStartedService() != null
            }
            AlertHost.runStarted(ReminderAlertService::class.java, service)
            assertTrue(started())
        }
        service.destroy()
    }

    @Test
    fun notificationActionsStopTheSoundSnoozeAndComplete() {
        // DAILY repeat makes acknowledging schedule the next day's occurrence.
        val id = AlertHost.stored("浇花", ReminderLevel.STRONG, now, RepeatType.DAILY)
        ReminderScheduler(app).schedule(id, now, "浇花", ReminderLevel.STRONG)
        due(id, "浇花", ReminderLevel.STRONG)
        val service = AlertHost.runStarted(ReminderAlertService::class.java)

        app.sendBroadcast(NotificationActionReceiver.intent(app, AlertAction.STOP_SERVICE, id))
        // Stop ends the service by its own `stopSelf`. Sound and vibration end, but the active
        // entry stays (no longer ringing), the status stays UPCOMING and the notification remains.
        AlertHost.waitUntil("the sound to stop") { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(AlertHost.vibrating() || AlertHost.soundPlaying())
        assertFalse(ActiveReminderStore.current(app)!!.ringing)
        assertEquals(ReminderStatus.UPCOMING, status(id))
        assertTrue(AlertHost.notifications().isNotEmpty())
        service.destroy()

        app.sendBroadcast(NotificationActionReceiver.intent(app, AlertAction.SNOOZE_5_MINUTES, id))
        fun dueAlarm() = AlertHost.alarms(ReminderReceiver::class.java).singleOrNull()
        fun dueId() = dueAlarm()?.intent()?.getLongExtra(ReminderReceiver.EXTRA_OCCURRENCE_ID, 0L)
        // Waits until the only due alarm carries an id other than the original, since the
        // original's alarm was scheduled earlier in this test.
        AlertHost.waitUntil("the snoozed alarm") { dueId().let { it != null && it != id } }
        assertEquals(ReminderStatus.CANCELED, status(id))
        val snoozedAt = dueAlarm()!!.triggerAtTime
        // Snooze cancels the original and creates a new occurrence about 5 minutes (300,000 ms)
        // ahead. The 5,000 ms of slack covers time spent since `now` was taken.
        assertTrue(snoozedAt - now in 5 * 60_000L..5 * 60_000L + 5_000L)
        val snoozedId = dueId()!!
        assertEquals(ReminderStatus.UPCOMING, status(snoozedId))
        // After snoozing, no reminder is active and every notification is gone.
        assertNull(ActiveReminderStore.current(app))
        assertTrue(AlertHost.notifications().isEmpty())

        app.sendBroadcast(NotificationActionReceiver.intent(app, AlertAction.ACKNOWLEDGE, snoozedId))
        // Acknowledging the snoozed occurrence marks it DONE and schedules the next repeat
        // 86,400,000 ms (one day) after the snoozed time, not after the original one.
        AlertHost.waitUntil("the next repeat") { dueAlarm()?.triggerAtTime == snoozedAt + 86_400_000L }
        assertEquals(ReminderStatus.DONE, status(snoozedId))
    }

    @Test
    fun withTheSoundOffADueMediumReminderOnlyVibratesAndShowsItsBanner() {
        // Turns the audio preference off before the reminder is stored and due.
        ReminderAudioPreference.setEnabled(app, false)
        val id = AlertHost.stored("关火", ReminderLevel.MEDIUM, now)
        due(id, "关火", ReminderLevel.MEDIUM)
        assertEquals("关火", AlertHost.notifications().single().text())

        val service = AlertHost.runStarted(ReminderAlertService::class.java)
        assertTrue(AlertHost.vibrating())
        assertFalse(AlertHost.soundPlaying())
        assertNull(AlertHost.spoken())
        service.destroy()
    }
}
