/*
 * Wraps Robolectric shadows so reminder tests can drive and observe alerts. `setUp` grants
 * notifications and registers a playable alarm sound. Tests store occurrences through the app's
 * repository, send broadcasts or fire alarms, and poll with `waitUntil` until background work
 * shows up. `tearDown` closes and forgets the provider's database. The `players` list is state
 * shared between the media-player create listener and `soundPlaying`, so `setUp` must run before
 * any player is created. The remaining helpers read alarms, notifications, vibration, sound and
 * speech back from the shadows.
 */
package com.prironia.app.alert

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.data.ReminderRepository
import com.prironia.app.data.local.PrironiaDatabase
import com.prironia.app.data.local.PrironiaDatabaseProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** The host's alarm manager, notifications, sound, vibration and speech, and the app's database. */
object AlertHost {
    /**
     * These are getters, not stored values, so after `tearDown` the next `repository` access gets
     * a database newly opened by the provider.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repository: ReminderRepository get() = PrironiaDatabaseProvider.repository(app)
    private val players = mutableListOf<MediaPlayer>()

    /** Notifications allowed and the default alarm sound playable. */
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Clearing matters because players created in an earlier test would otherwise count toward
        // `soundPlaying`.
        players.clear()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Registers the default alarm URI as a 60,000 ms clip with no preparation delay, so the
        // service's player can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(60_000, 0),
        )
    }

    /** The provider keeps one database per process; each test starts with none. */
    fun tearDown() {
        // Reads the provider's private `database` field by reflection. The database is closed
        // before the field is nulled, so the next `repository(app)` call opens a fresh one.
        val field = PrironiaDatabaseProvider::class.java.getDeclaredField("database").apply { isAccessible = true }
        (field.get(PrironiaDatabaseProvider) as PrironiaDatabase?)?.close()
        field.set(PrironiaDatabaseProvider, null)
    }

    fun stored(content: String, level: ReminderLevel, triggerAtMillis: Long, repeat: RepeatType = RepeatType.NONE): Long =
        runBlocking {
            // `createdAt` is set 3,600,000 ms, one hour, before the trigger. The occurrence id is
            // returned, not the reminder id, because receivers and actions take occurrence ids.
            repository.createReminderWithFirstOccurrence(content, level, repeat, triggerAtMillis, triggerAtMillis - 3_600_000L)
                .occurrence.id
        }

    /** Receivers finish their work on Dispatchers.IO; the main looper runs meanwhile. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Runs up to 1000 rounds, each draining the main looper and then sleeping 10 ms, which
        // gives about 10 seconds before failing. Draining lets main-thread callbacks posted from
        // IO work run between checks.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Keeps only alarms whose saved intent targets the given receiver class and sorts them by
     * ascending trigger time, so index 0 is the earliest.
     */
    fun alarms(receiver: Class<*>): List<ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { it.intent().component?.className == receiver.name }
            .sortedBy { it.triggerAtTime }

    /**
     * This is the intent stored in the alarm's PendingIntent, read back from its shadow.
     */
    fun ScheduledAlarm.intent(): Intent = shadowOf(operation).savedIntent

    fun fire(alarm: ScheduledAlarm) = shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun Notification.text(): String = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Runs the next started service intent as the system would, on [running] if it is up. */
    fun <T : Service> runStarted(type: Class<T>, running: ServiceController<T>? = null): ServiceController<T> {
        // `nextStartedService` consumes the queued start, so each call handles exactly one start
        // request.
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        // With `running` given, the intent goes to that already-created controller as a further
        // `onStartCommand`. Otherwise a new service is built and created. `startCommand(0, 1)`
        // passes flags 0 and startId 1.
        return (running?.withIntent(intent) ?: Robolectric.buildService(type, intent).create()).startCommand(0, 1)
    }

    /**
     * Reads the default vibrator through `VibratorManager`; the `!!` assumes that service exists.
     */
    fun vibrating(): Boolean = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

    /**
     * Sound counts as playing while any player created since `setUp` is in the STARTED state.
     */
    fun soundPlaying(): Boolean = players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    /** What the speech engine said, once it has come up. */
    fun spoken(): String? = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The init listener was just called with SUCCESS, then the last spoken text is read. The
        // result is null when no speech engine has been created.
        shadowOf(tts).lastSpokenText
    }
}
