/*
 * Turns reminder text or an edited draft into stored reminder occurrences and scheduled alerts.
 * createFromText parses the text and hands the result to createFromDraft. Both createFromDraft and
 * updateFromDraft pick a trigger time, taken from the draft when it has one and otherwise derived
 * from the parsed schedule, then check it with ReminderDraftValidator. Only after that do they
 * write through the repository and pass the returned occurrence ids to the scheduler, always
 * storing before scheduling. The time helpers build Calendars from the injected clock and calendar
 * factory, so the notion of now and the time zone can both be supplied from outside.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.create.ReminderDraft
import com.prironia.app.core.create.ReminderDraftValidator
import com.prironia.app.core.model.ParsedReminder
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.core.time.QuietHours
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.data.ReminderRepository
import java.util.Calendar

/**
 * The nowMillis function is read afresh at each use, so one operation may see slightly different
 * values for validation, creation time and the candidate searches.
 */
class CreateReminderCoordinator(
    private val repository: ReminderRepository,
    private val parser: ReminderCreationParser = DefaultReminderCreationParser,
    private val scheduler: ReminderCreationScheduler,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val calendarFactory: () -> Calendar = { Calendar.getInstance() },
    private val quietHours: QuietHours = QuietHours.default()
) : ReminderCreator {
    // Only sourceText and parsedReminder are passed, so content, level, repeat settings and
    // assignee come from the defaults of CreateReminderDraft.
    override suspend fun createFromText(text: String): CreateReminderResult {
        val parsed = parser.parse(text)
        return createFromDraft(
            CreateReminderDraft(
                sourceText = text,
                parsedReminder = parsed
            )
        )
    }

    override suspend fun createFromDraft(draft: CreateReminderDraft): CreateReminderResult {
        val parsed = draft.parsedReminder
        // A time set explicitly on the draft wins over one derived from the parse, and the derived
        // value may be null when nothing could be resolved.
        val triggerAtMillis = draft.triggerAtMillis ?: triggerAtMillis(parsed)
        // The trimmed text is the value that is validated, stored and scheduled, so surrounding
        // whitespace never reaches the repository.
        val content = draft.content.trim()
        val validation = ReminderDraftValidator.validate(
            ReminderDraft(
                sourceText = draft.sourceText,
                content = content,
                triggerAtMillis = triggerAtMillis,
                scheduleType = parsed.scheduleType,
                repeatType = draft.repeatType,
                repeatRule = draft.repeatRule,
                level = draft.level
            ),
            nowMillis = nowMillis()
        )

        // Every validation failure is reported the same way, as needsManualTime = true, whichever
        // check failed.
        if (!validation.canConfirm) {
            return CreateReminderResult(success = false, needsManualTime = true, parsedReminder = parsed)
        }

        // The requireNotNull call relies on the validator refusing a null trigger time; if a null
        // ever passed validation it would throw IllegalArgumentException here.
        val created = repository.createReminderWithOccurrences(
            content = content,
            level = draft.level,
            repeatType = draft.repeatType,
            triggerAtMillis = requireNotNull(triggerAtMillis),
            createdAtMillis = nowMillis(),
            repeatRule = draft.repeatRule,
            quietHours = quietHours,
            calendarFactory = calendarFactory,
            familyId = draft.familyId,
            assignedToUserId = draft.assignedToUserId,
            assigneeLabel = draft.assigneeLabel
        )
        // Each stored occurrence gets its own alert, carrying the content and level as the
        // repository returned them rather than as the draft held them.
        created.occurrences.forEach { occurrence ->
            scheduler.schedule(
                occurrenceId = occurrence.id,
                triggerAtMillis = occurrence.triggerAtMillis,
                content = created.reminder.content,
                level = created.reminder.level
            )
        }
        // If the repository returned no occurrences, first() throws NoSuchElementException;
        // otherwise the result reports the earliest-listed occurrence.
        val firstOccurrence = created.occurrences.first()

        return CreateReminderResult(
            success = true,
            needsManualTime = false,
            parsedReminder = parsed,
            reminderId = created.reminder.id,
            occurrenceId = firstOccurrence.id,
            triggerAtMillis = firstOccurrence.triggerAtMillis
        )
    }

    override suspend fun updateFromDraft(
        reminderId: Long,
        occurrenceId: Long,
        draft: CreateReminderDraft
    ): CreateReminderResult {
        val parsed = draft.parsedReminder
        val triggerAtMillis = draft.triggerAtMillis ?: triggerAtMillis(parsed)
        val content = draft.content.trim()
        val validation = ReminderDraftValidator.validate(
            ReminderDraft(
                sourceText = draft.sourceText,
                content = content,
                triggerAtMillis = triggerAtMillis,
                scheduleType = parsed.scheduleType,
                repeatType = draft.repeatType,
                repeatRule = draft.repeatRule,
                level = draft.level
            ),
            nowMillis = nowMillis()
        )
        // Unlike the create path, a null trigger is checked explicitly here, which also lets the
        // compiler treat triggerAtMillis as non-null below.
        if (!validation.canConfirm || triggerAtMillis == null) {
            return CreateReminderResult(success = false, needsManualTime = true, parsedReminder = parsed)
        }

        // A rule whose frequency is NONE is handled exactly like having no rule at all, so it
        // takes the single-occurrence path.
        val repeatingRule = draft.repeatRule?.takeIf { it.frequency != RepeatFrequency.NONE }
        if (repeatingRule == null) {
            // For a one-off reminder, the given occurrence is rewritten in place and then
            // scheduled again under the same occurrenceId.
            repository.updateReminderAndOccurrence(
                reminderId = reminderId,
                occurrenceId = occurrenceId,
                content = content,
                level = draft.level,
                repeatType = draft.repeatType,
                repeatRule = draft.repeatRule,
                triggerAtMillis = triggerAtMillis,
                familyId = draft.familyId,
                assignedToUserId = draft.assignedToUserId,
                assigneeLabel = draft.assigneeLabel
            )
            scheduler.schedule(
                occurrenceId = occurrenceId,
                triggerAtMillis = triggerAtMillis,
                content = content,
                level = draft.level
            )
            return CreateReminderResult(
                success = true,
                needsManualTime = false,
                parsedReminder = parsed,
                reminderId = reminderId,
                occurrenceId = occurrenceId,
                triggerAtMillis = triggerAtMillis
            )
        }

        // For a repeating reminder, future occurrences are replaced starting from the new first
        // trigger. The repository reports which ids it removed so that their alerts can be
        // cancelled before the new ones are scheduled.
        val replacement = repository.replaceFutureRepeatOccurrences(
            reminderId = reminderId,
            content = content,
            level = draft.level,
            repeatType = draft.repeatType,
            repeatRule = repeatingRule,
            firstTriggerAtMillis = triggerAtMillis,
            nowMillis = nowMillis(),
            quietHours = quietHours,
            calendarFactory = calendarFactory,
            familyId = draft.familyId,
            assignedToUserId = draft.assignedToUserId,
            assigneeLabel = draft.assigneeLabel
        )
        replacement.canceledOccurrenceIds.forEach(scheduler::cancel)
        replacement.createdOccurrences.forEach { occurrence ->
            scheduler.schedule(occurrence.id, occurrence.triggerAtMillis, content, draft.level)
        }
        // When no occurrence was created, the caller's occurrenceId is returned instead. The
        // reported trigger is the requested first time, which need not equal the first created
        // occurrence's time.
        val firstCreated = replacement.createdOccurrences.firstOrNull()
        return CreateReminderResult(
            success = true,
            needsManualTime = false,
            parsedReminder = parsed,
            reminderId = reminderId,
            occurrenceId = firstCreated?.id ?: occurrenceId,
            triggerAtMillis = triggerAtMillis
        )
    }

    // A null result means no time could be derived; UNKNOWN always gives null.
    private fun triggerAtMillis(parsed: ParsedReminder): Long? {
        return when (parsed.scheduleType) {
            ScheduleType.RELATIVE -> relativeTriggerAtMillis(parsed)
            ScheduleType.ABSOLUTE -> absoluteTriggerAtMillis(parsed)
            ScheduleType.REPEATING -> repeatingTriggerAtMillis(parsed)
            ScheduleType.UNKNOWN -> null
        }
    }

    private fun relativeTriggerAtMillis(parsed: ParsedReminder): Long? {
        // A missing, zero or negative offset yields null. For example, 15 minutes gives now + 15 ×
        // 60_000 = now + 900_000.
        val minutesFromNow = parsed.minutesFromNow ?: return null
        if (minutesFromNow <= 0) {
            return null
        }

        return nowMillis() + (minutesFromNow * MINUTE_MILLIS)
    }

    private fun absoluteTriggerAtMillis(parsed: ParsedReminder): Long? {
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val now = nowMillis()
        val calendar = calendarFromNow()
        // The day offset is applied before the clock time, so "tomorrow at 9" becomes the next
        // date at 09:00:00.000.
        calendar.add(Calendar.DATE, parsed.dayOffset ?: 0)
        calendar.setTimeOfDay(hour, minute)

        // Only a same-day time that has already passed rolls forward. At 14:00, "at 9" becomes
        // 09:00 tomorrow, while an explicit nonzero offset is never shifted.
        if ((parsed.dayOffset == null || parsed.dayOffset == 0) && calendar.timeInMillis <= now) {
            calendar.add(Calendar.DATE, 1)
        }

        return calendar.timeInMillis
    }

    private fun repeatingTriggerAtMillis(parsed: ParsedReminder): Long? {
        return when {
            // Checks run in this order: an explicit rule first, then month plus day as yearly,
            // then weekday as weekly, then hour alone as daily.
            parsed.repeatRule != null -> flexibleRepeatingTriggerAtMillis(parsed)
            parsed.month != null && parsed.dayOfMonth != null -> yearlyTriggerAtMillis(parsed)
            parsed.weekday != null -> weeklyTriggerAtMillis(parsed)
            parsed.hour != null -> dailyTriggerAtMillis(parsed)
            else -> null
        }
    }

    private fun flexibleRepeatingTriggerAtMillis(parsed: ParsedReminder): Long? {
        return when (parsed.repeatRule?.frequency) {
            // A minutely rule takes its first trigger from minutesFromNow, exactly as a relative
            // reminder does.
            RepeatFrequency.MINUTELY -> relativeTriggerAtMillis(parsed)
            RepeatFrequency.HOURLY -> hourlyTriggerAtMillis(parsed)
            RepeatFrequency.DAILY -> dailyTriggerAtMillis(parsed)
            RepeatFrequency.WEEKLY -> weeklyRepeatRuleTriggerAtMillis(parsed)
            RepeatFrequency.MONTHLY -> monthlyTriggerAtMillis(parsed)
            RepeatFrequency.YEARLY -> yearlyRepeatRuleTriggerAtMillis(parsed)
            RepeatFrequency.NONE, null -> null
        }
    }

    private fun hourlyTriggerAtMillis(parsed: ParsedReminder): Long? {
        val rule = parsed.repeatRule ?: return null
        // A positive minutesFromNow takes precedence over any hour or minute given in the parse.
        parsed.minutesFromNow?.takeIf { it > 0 }?.let {
            return nowMillis() + it * MINUTE_MILLIS
        }
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val interval = rule.interval.coerceAtLeast(1)
        val now = nowMillis()
        val calendar = calendarFromNow()
        calendar.setTimeOfDay(hour, minute)
        // The search steps forward from today's hour:minute by the interval until it passes now.
        // Hour 9 with interval 2 at 10:30 tries 09:00, then returns 11:00, and the steps may cross
        // midnight.
        while (calendar.timeInMillis <= now) {
            calendar.add(Calendar.HOUR_OF_DAY, interval)
        }
        return calendar.timeInMillis
    }

    private fun monthlyTriggerAtMillis(parsed: ParsedReminder): Long? {
        val rule = parsed.repeatRule ?: return null
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val now = nowMillis()
        val days = rule.monthDays.sorted()
        if (days.isEmpty()) return null
        // Offsets 0..12 cover thirteen months, so each listed day gets at least one future slot.
        // The earliest candidate after now wins.
        return (0..12).asSequence().flatMap { monthOffset ->
            val calendar = calendarFromNow()
            // The day is set to 1 before the month is added, so a date like the 31st cannot clamp
            // or spill while the month is being advanced.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.add(Calendar.MONTH, monthOffset)
            val month = calendar.get(Calendar.MONTH)
            days.asSequence().mapNotNull { dayOfMonth ->
                val candidate = calendar.clone() as Calendar
                candidate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                candidate.setTimeOfDay(hour, minute)
                // A day missing from this month rolls into the next one and is dropped. With day
                // 31 on April 10, April 31 becomes May 1 and is discarded, so May 31 is returned.
                if (candidate.get(Calendar.MONTH) != month) null else candidate.timeInMillis.takeIf { it > now }
            }
        }.minOrNull()
    }

    private fun weeklyRepeatRuleTriggerAtMillis(parsed: ParsedReminder): Long? {
        val rule = parsed.repeatRule ?: return null
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val allowedDays = rule.weekdays.takeIf { it.isNotEmpty() } ?: return null
        val now = nowMillis()
        // The interval only widens the scan to 7 × interval + 1 days. The first allowed day after
        // now is taken, so no weeks are skipped.
        val maxDays = 7 * rule.interval.coerceAtLeast(1)
        return (0..maxDays).asSequence().map { offset ->
            calendarFromNow().apply {
                add(Calendar.DATE, offset)
                setTimeOfDay(hour, minute)
            }
        }.firstOrNull { calendar ->
            calendar.timeInMillis > now && toDomainWeekday(calendar) in allowedDays
        }?.timeInMillis
    }

    private fun yearlyRepeatRuleTriggerAtMillis(parsed: ParsedReminder): Long? {
        val rule = parsed.repeatRule ?: return null
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val months = rule.months.sorted()
        if (months.isEmpty()) return null
        val days = rule.monthDays.sorted()
        if (days.isEmpty()) return null
        val now = nowMillis()
        // Years 0..10 are tried for every month and day pair. The rule's months are 1-based, so
        // month - 1 converts them to Calendar's 0-based months.
        return (0..10).asSequence().flatMap { yearOffset ->
            months.asSequence().flatMap { month ->
                days.asSequence().mapNotNull { dayOfMonth ->
                    val calendar = calendarFromNow().apply {
                        add(Calendar.YEAR, yearOffset)
                        set(Calendar.MONTH, month - 1)
                        set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        setTimeOfDay(hour, minute)
                    }
                    // An impossible date such as February 30 rolls into March and is dropped here.
                    if (calendar.get(Calendar.MONTH) != month - 1) {
                        null
                    } else {
                        calendar.timeInMillis.takeIf { it > now }
                    }
                }
            }
        }.minOrNull()
    }

    // Gives today at hour:minute if that is still ahead, and otherwise the same time tomorrow.
    private fun dailyTriggerAtMillis(parsed: ParsedReminder): Long? {
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val calendar = calendarFromNow()
        calendar.setTimeOfDay(hour, minute)
        if (calendar.timeInMillis <= nowMillis()) {
            calendar.add(Calendar.DATE, 1)
        }
        return calendar.timeInMillis
    }

    private fun weeklyTriggerAtMillis(parsed: ParsedReminder): Long? {
        val weekday = parsed.weekday ?: return null
        val calendarWeekday = toCalendarDayOfWeek(weekday) ?: return null
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val calendar = calendarFromNow()
        // Setting DAY_OF_WEEK moves within the current calendar week, whose first day depends on
        // the calendar's locale. A result at or before now is then pushed forward by seven days.
        calendar.set(Calendar.DAY_OF_WEEK, calendarWeekday)
        calendar.setTimeOfDay(hour, minute)
        if (calendar.timeInMillis <= nowMillis()) {
            calendar.add(Calendar.DATE, 7)
        }
        return calendar.timeInMillis
    }

    private fun yearlyTriggerAtMillis(parsed: ParsedReminder): Long? {
        val month = parsed.month ?: return null
        val dayOfMonth = parsed.dayOfMonth ?: return null
        // Only this path defaults a missing hour to 9; the rule-based yearly path returns null
        // instead.
        val hour = parsed.hour ?: 9
        val minute = parsed.minute ?: 0
        // As for a yearly rule, ten years ahead are searched and a date that rolled into the next
        // month (Feb 29 outside a leap year) is skipped.
        return (0..10).asSequence().map { yearOffset ->
            val calendar = calendarFromNow()
            calendar.add(Calendar.YEAR, yearOffset)
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            calendar.setTimeOfDay(hour, minute)
            calendar
        }.firstOrNull { it.get(Calendar.MONTH) == month - 1 && it.timeInMillis > nowMillis() }?.timeInMillis
    }

    // The calendar carries the factory's zone and locale but is set to the injected now, so every
    // helper starts from the same clock.
    private fun calendarFromNow(): Calendar {
        val calendar = calendarFactory()
        calendar.timeInMillis = nowMillis()
        return calendar
    }

    // Seconds and milliseconds are zeroed so the trigger falls exactly on the minute. It is
    // compared against a now that still carries its seconds.
    private fun Calendar.setTimeOfDay(hour: Int, minute: Int) {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // Domain weekdays run from 1 (Monday) to 7 (Sunday).
    private fun toCalendarDayOfWeek(dayOfWeek: Int): Int? {
        // Any value outside 1..7 yields null, which makes weeklyTriggerAtMillis return null.
        return when (dayOfWeek) {
            1 -> Calendar.MONDAY
            2 -> Calendar.TUESDAY
            3 -> Calendar.WEDNESDAY
            4 -> Calendar.THURSDAY
            5 -> Calendar.FRIDAY
            6 -> Calendar.SATURDAY
            7 -> Calendar.SUNDAY
            else -> null
        }
    }

    // This is the inverse of toCalendarDayOfWeek, so Calendar days can be checked against
    // rule.weekdays.
    private fun toDomainWeekday(calendar: Calendar): Int {
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> 1
            Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3
            Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5
            Calendar.SATURDAY -> 6
            Calendar.SUNDAY -> 7
            else -> 1
        }
    }

    private companion object {
        /**
         * This is the number of milliseconds in one minute, used to turn minute offsets into
         * epoch-millisecond deltas.
         */
        const val MINUTE_MILLIS = 60_000L
    }
}
