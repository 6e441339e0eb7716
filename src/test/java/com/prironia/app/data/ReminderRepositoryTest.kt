/*
 * Exercises ReminderRepository against an in-memory Room database made per test instance and
 * closed after each test. The cases cover occurrence generation for hourly, every-other-week and
 * yearly rules around quiet hours, and the today, all and pending queries. They also cover
 * completion, snoozing, refused edits, and opening an older on-disk database through
 * PrironiaDatabaseProvider. Expected times come from the local Calendar via `at`.
 */
package com.prironia.app.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.alert.AlertHost
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.QuietHours
import com.prironia.app.core.time.QuietHoursPolicy
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule
import com.prironia.app.data.local.PrironiaDatabase
import com.prironia.app.data.local.PrironiaDatabaseProvider
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReminderRepositoryTest {
    /**
     * Main-thread queries are allowed because `runBlocking` runs the DAO calls on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        PrironiaDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val repository = ReminderRepository(database.reminderDao())

    @After
    fun close() = database.close()

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based one. `clear()` zeroes seconds
     * and milliseconds, so equal instants compare exactly.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, 0) }.timeInMillis

    @Test
    fun storedRemindersAreObservedAndCompletedOccurrencesLeavePending() = runBlocking {
        val quiet = QuietHours.default()
        // An every-2-hours rule asks for 5 occurrences starting at 20:00 on March 8.
        val created = repository.createReminderWithOccurrences(
            content = "喝水",
            level = ReminderLevel.MEDIUM,
            repeatType = RepeatType.NONE,
            triggerAtMillis = at(2027, 3, 8, 20),
            createdAtMillis = at(2027, 3, 8, 8),
            repeatRule = RepeatRule(RepeatFrequency.HOURLY, interval = 2, occurrenceCount = 5),
            quietHours = quiet,
        )
        val triggers = created.occurrences.map { it.triggerAtMillis }
        // 00:00, 02:00 and 04:00 fall inside 22:30-06:00 and are skipped.
        assertEquals(listOf(20, 22, 30, 32, 34).map { at(2027, 3, 8, 0) + it * 3_600_000L }, triggers)
        assertFalse(triggers.any { QuietHoursPolicy.isQuiet(it, quiet) })

        // The half-open window from the 8th to the 9th returns only the two evening occurrences.
        val today = repository.observeToday(at(2027, 3, 8, 0), at(2027, 3, 9, 0)).first()
        assertEquals(listOf("喝水", "喝水"), today.map { it.reminder.content })
        assertEquals(triggers.take(2), today.map { it.occurrence.triggerAtMillis })
        // `observeAll` yields one entry per occurrence here, five, not one per reminder.
        assertEquals(5, repository.observeAll().first().size)

        val first = created.occurrences.first().id
        assertTrue(repository.completeOccurrence(first))
        // Completing twice returns false the second time, so repeated completion is reported as a
        // no-op.
        assertFalse(repository.completeOccurrence(first))
        assertEquals(triggers.drop(1), repository.pendingOccurrences().map { it.occurrence.triggerAtMillis })
        assertEquals(ReminderStatus.DONE, repository.findOccurrenceItem(first)?.occurrence?.status)
        // One started from its alert is still completed afterwards.
        val second = created.occurrences[1].id
        repository.startOccurrence(second)
        // Starting an occurrence, as its alert does, does not stop it from being completed.
        assertTrue(repository.completeOccurrence(second))
        assertEquals(ReminderStatus.DONE, repository.findOccurrenceItem(second)?.occurrence?.status)
    }

    @Test
    fun everyOtherWeekSkipsTheWeekBetween() = runBlocking {
        // 2027-03-08 is a Monday: Monday and Wednesday of that week, then of the week after next.
        val created = repository.createReminderWithOccurrences(
            "倒垃圾", ReminderLevel.MEDIUM, RepeatType.NONE, at(2027, 3, 8, 9), at(2027, 3, 1, 9),
            repeatRule = RepeatRule(RepeatFrequency.WEEKLY, interval = 2, weekdays = setOf(1, 3), occurrenceCount = 3),
        )
        // With interval 2 and weekdays {1, 3}, March 15 and 17 are skipped, and the third
        // occurrence falls on Monday the 22nd.
        assertEquals(listOf(at(2027, 3, 8, 9), at(2027, 3, 10, 9), at(2027, 3, 22, 9)), created.occurrences.map { it.triggerAtMillis })
    }

    @Test
    fun anEditWhoseTimesAllFallInQuietHoursChangesNothing() = runBlocking {
        // A daily rule with 3 occurrences, first created at 20:00.
        val rule = RepeatRule(RepeatFrequency.DAILY, occurrenceCount = 3)
        val created = repository.createReminderWithOccurrences(
            "喝水", ReminderLevel.MEDIUM, RepeatType.DAILY, at(2027, 3, 8, 20), at(2027, 3, 8, 8), repeatRule = rule,
        )
        // The edit moves the time to 23:00 with `now` at 09:00. Every daily 23:00 falls inside the
        // default quiet hours, so no time remains and the call throws. The three original
        // occurrences keep their content and ids.
        val refused = runCatching {
            repository.replaceFutureRepeatOccurrences(
                created.reminder.id, "喝牛奶", ReminderLevel.MEDIUM, RepeatType.DAILY, rule, at(2027, 3, 8, 23),
                at(2027, 3, 8, 9), QuietHours.default(), { Calendar.getInstance() },
            )
        }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
        assertEquals(created.occurrences.map { "喝水" to it.id }, repository.pendingOccurrences().map { it.reminder.content to it.occurrence.id })
    }

    @Test
    fun aDatabaseFromAnEarlierVersionStillOpens() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Drops any database the provider holds, so it has to open the file written next.
        AlertHost.tearDown()
        // Writes `prironia_reminders.db` at version 3 with a minimal reminders table. The provider
        // must open it without throwing and read no reminders.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("prironia_reminders.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE reminders (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, content TEXT NOT NULL)")
            it.version = 3
        }
        assertEquals(emptyList<ReminderRepositoryItem>(), PrironiaDatabaseProvider.repository(app).allRemindersSnapshot())
        // Closes the database the provider opened so later tests start without one.
        AlertHost.tearDown()
    }

    @Test
    fun aYearlyRepeatKeepsItsMonth() = runBlocking {
        val created = repository.createReminderWithOccurrences(
            content = "买花",
            level = ReminderLevel.WEAK,
            repeatType = RepeatType.YEARLY,
            triggerAtMillis = at(2027, 3, 8, 9),
            createdAtMillis = at(2027, 1, 1, 9),
            repeatRule = RepeatRule(RepeatFrequency.YEARLY, monthDays = setOf(8), months = setOf(3), occurrenceCount = 2),
        )
        // Month 3 and day 8 with 2 occurrences give March 8 of 2027 and 2028.
        assertEquals(listOf(at(2027, 3, 8, 9), at(2028, 3, 8, 9)), created.occurrences.map { it.triggerAtMillis })
        val next = repository.createNextRepeatOccurrence(created.occurrences.last().id)
        // The next repeat after the last occurrence continues the same rule into 2029.
        assertEquals(at(2029, 3, 8, 9), next?.triggerAtMillis)
    }

    @Test
    fun anOccurrenceIsSnoozedOnce() = runBlocking {
        val item = repository.createReminderWithFirstOccurrence(
            "关火", ReminderLevel.STRONG, RepeatType.NONE, at(2027, 3, 8, 12), at(2027, 3, 8, 11),
        )
        // The first snooze returns the new occurrence's id; snoozing the same original again
        // returns null.
        val snoozedId = repository.snoozeOccurrence(item.occurrence.id, at(2027, 3, 8, 13))!!
        assertNull(repository.snoozeOccurrence(item.occurrence.id, at(2027, 3, 8, 14)))
        val snoozed = repository.findOccurrenceItem(snoozedId)!!.occurrence
        // `snoozedFromMillis` records the original 12:00 trigger, not the 13:00 snooze time.
        assertEquals(at(2027, 3, 8, 12), snoozed.snoozedFromMillis)
        // Only the snoozed copy is pending, so the original has left the pending list.
        assertEquals(listOf(snoozedId), repository.pendingOccurrences().map { it.occurrence.id })
    }
}
