/*
 * Checks reminder scheduling through the shadow AlarmManager. Each reminder gets a due alarm, its
 * pre-alerts and a guard wake alarm, and the tests also cover rescheduling and cancelling by id,
 * boot rescheduling, the foreground guard service and the self-test broadcast. AlertHost sets up
 * and tears down the host around each test. It also supplies the app, stored occurrences, alarm
 * lookup by receiver class and a way to fire an alarm. Times are offsets from now, read once when
 * the test instance is built, and some steps are awaited by polling with AlertHost.waitUntil
 * rather than asserted at once.
 */
package com.prironia.app.scheduler

import android.app.Notification
import android.content.Intent
import com.prironia.app.alert.AlertHost
import com.prironia.app.alert.AlertHost.app
import com.prironia.app.alert.AlertHost.fire
import com.prironia.app.alert.AlertHost.intent
import com.prironia.app.alert.ReminderEscalationPolicy
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStatus
import com.prironia.app.nativeops.ReminderReliabilitySelfTestStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulingJobsTest {
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() = AlertHost.setUp()

    @After
    fun tearDown() = AlertHost.tearDown()

    /**
     * Trigger times of all scheduled alarms aimed at the given receiver, in the order the shadow
     * lists them.
     */
    private fun triggers(receiver: Class<*>) = AlertHost.alarms(receiver).map { it.triggerAtTime }

    @Test
    fun schedulingSetsTheDueAlarmWithItsPreAlertsAndCancellingRemovesThem() {
        val trigger = now + 15 * 60_000L
        ReminderScheduler(app).schedule(7L, trigger, "交电费", ReminderLevel.MEDIUM)
        val due = AlertHost.alarms(ReminderReceiver::class.java).single()
        assertEquals(trigger, due.triggerAtTime)
        assertEquals("交电费", due.intent().getStringExtra(ReminderReceiver.EXTRA_CONTENT))
        // A non-null alarmClockInfo shows the due alarm was set with setAlarmClock.
        assertNotNull(due.alarmClockInfo)
        // One pre-alert per escalation step, each at the due time plus that step's offset.
        assertEquals(
            ReminderEscalationPolicy.scheduledSteps().map { trigger + it.offsetFromDueMillis },
            triggers(ReminderPreAlertReceiver::class.java),
        )
        // The guard wakes once, one guard window before the due time.
        assertEquals(listOf(trigger - ReminderGuardService.WINDOW_MILLIS), triggers(ReminderGuardWakeReceiver::class.java))

        ReminderScheduler(app).cancel(7L)
        // After cancel, the due, pre-alert and guard alarms must all be gone.
        AlertHost.waitUntil("no alarms") {
            shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isEmpty()
        }
    }

    @Test
    fun neighbouringOccurrencesKeepTheirOwnPreAlertsAndARescheduleReplacesEarlierOnes() {
        val steps = ReminderEscalationPolicy.scheduledSteps()
        // Every step time for every given trigger, sorted, so two reminders with n steps give 2n
        // times in one list.
        fun stagesOf(vararg triggers: Long) = triggers.flatMap { t -> steps.map { t + it.offsetFromDueMillis } }.sorted()
        val scheduler = ReminderScheduler(app)
        val feedCat = now + 20 * 60_000L
        val parcel = now + 40 * 60_000L
        scheduler.schedule(7L, feedCat, "喂猫")
        scheduler.schedule(8L, parcel, "拿快递")
        // Pre-alerts are kept per reminder id, so the two sets stand side by side.
        assertEquals(stagesOf(feedCat, parcel), triggers(ReminderPreAlertReceiver::class.java))

        // Edited to five minutes from now: the banner ten minutes ahead is already past and goes.
        val edited = now + 5 * 60_000L
        scheduler.schedule(8L, edited, "拿快递")
        // drop(1) removes the earliest edited stage because stagesOf sorts ascending. No stage of
        // the 40-minute time remains, so rescheduling id 8 replaced its earlier pre-alerts.
        assertEquals((stagesOf(feedCat) + stagesOf(edited).drop(1)).sorted(), triggers(ReminderPreAlertReceiver::class.java))

        scheduler.cancel(7L)
        // Cancelling id 7 removes only its own stages.
        assertEquals(stagesOf(edited).drop(1), triggers(ReminderPreAlertReceiver::class.java))
    }

    @Test
    fun bootReschedulesPendingOccurrencesAndFiresOverdueOnesAtOnce() {
        // One occurrence is 10 minutes overdue, one is an hour ahead, and one is a minute past
        // with its guard already fired.
        val overdue = AlertHost.stored("吃早饭", ReminderLevel.MEDIUM, now - 600_000L)
        val later = AlertHost.stored("午睡", ReminderLevel.WEAK, now + 3_600_000L)
        val delivered = AlertHost.stored("晨跑", ReminderLevel.STRONG, now - 60_000L)
        ReminderScheduler.markGuardFired(app, delivered)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Two due alarms are expected, because the occurrence marked as guard-fired counts as
        // delivered and is left out.
        AlertHost.waitUntil("the rescheduled alarms") { triggers(ReminderReceiver::class.java).size == 2 }
        val rescheduled = AlertHost.alarms(ReminderReceiver::class.java).associate {
            it.intent().getLongExtra(ReminderReceiver.EXTRA_OCCURRENCE_ID, 0L) to it.triggerAtTime
        }
        assertEquals(setOf(overdue, later), rescheduled.keys)
        // The overdue occurrence fires at once, within 5 seconds of now, rather than at its past
        // time.
        assertTrue(rescheduled.getValue(overdue) - now in 0L..5_000L)
        assertEquals(now + 3_600_000L, rescheduled.getValue(later))
    }

    @Test
    fun theGuardRunsWhileAReminderIsDueInItsWindowAndStopsAfter() {
        val trigger = now + 5 * 60_000L
        val id = AlertHost.stored("取快递", ReminderLevel.MEDIUM, trigger)
        ReminderScheduler(app).schedule(id, trigger, "取快递", ReminderLevel.MEDIUM)

        fire(AlertHost.alarms(ReminderGuardWakeReceiver::class.java).single())
        AlertHost.waitUntil("the guard") { shadowOf(app).peekNextStartedService() != null }
        // runStarted creates the service from the intent that was started, so its shadow can be
        // inspected.
        val guard = AlertHost.runStarted(ReminderGuardService::class.java)
        val notice: Notification = shadowOf(guard.get()).lastForegroundNotification
        assertEquals(ReminderGuardService.CHANNEL_ID, notice.channelId)
        // Gives the guard time to run any early check before asserting that it has not stopped
        // itself.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(guard.get()).isStoppedBySelf)

        // Done, as the acknowledge action leaves it.
        runBlocking { AlertHost.repository.completeOccurrence(id) }
        ReminderScheduler(app).cancel(id)
        AlertHost.waitUntil("the guard to stop") { shadowOf(guard.get()).isStoppedBySelf }
        guard.destroy()
    }

    @Test
    fun theSelfTestBroadcastSchedulesItsReminderAndRecordsTheDelivery() {
        // The delay extra is sent as a string, and the broadcast is limited to this package.
        app.sendBroadcast(
            Intent(NativeReminderSelfTestReceiver.ACTION_SCHEDULE_NATIVE_TEST_REMINDER)
                .setPackage(app.packageName)
                .putExtra(NativeReminderSelfTestReceiver.EXTRA_DELAY_SECONDS, "30"),
        )
        AlertHost.waitUntil("the test alarm") { triggers(ReminderReceiver::class.java).isNotEmpty() }
        val alarm = AlertHost.alarms(ReminderReceiver::class.java).single()
        val run = ReminderReliabilitySelfTestStore.snapshot(app)
        assertEquals(ReminderReliabilitySelfTestStatus.PENDING, run.status)
        // distinct() merges the stored trigger and the alarm's time into one value only when they
        // match, and that value must be the scheduling time plus 30 seconds.
        assertEquals(listOf(run.scheduledAtMillis + 30_000L), listOf(run.triggerAtMillis, alarm.triggerAtTime).distinct())

        // Firing the test alarm delivers the reminder, and the store then records the run as
        // passed.
        fire(alarm)
        AlertHost.waitUntil("the delivery") {
            ReminderReliabilitySelfTestStore.snapshot(app).status == ReminderReliabilitySelfTestStatus.PASSED
        }
    }
}
