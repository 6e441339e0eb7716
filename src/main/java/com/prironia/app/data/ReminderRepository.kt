package com.prironia.app.data

import com.prironia.app.core.model.Reminder
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.ReminderOccurrence
import com.prironia.app.core.model.ReminderStatus
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.time.QuietHours
import com.prironia.app.core.time.QuietHoursPolicy
import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule
import com.prironia.app.data.local.ReminderDao
import com.prironia.app.data.local.ReminderEntity
import com.prironia.app.data.local.ReminderOccurrenceEntity
import com.prironia.app.data.local.ReminderOccurrenceRecord
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Data-layer implementation point for repository operations. */
class ReminderRepository(
    private val dao: ReminderDao
) : TodayReminderSource, AllReminderSource {

    /**
     * The range is half-open: start included, end excluded.
     */
    override fun observeToday(startInclusiveMillis: Long, endExclusiveMillis: Long): Flow<List<ReminderRepositoryItem>> =
        dao.observeTodayRecords(startInclusiveMillis, endExclusiveMillis).map { records ->
            records.map { it.toRepositoryItem() }
        }

    fun observeAll(): Flow<List<ReminderRepositoryItem>> {
        return dao.observeAllRecords().map { records ->
            records.map { it.toRepositoryItem() }
        }
    }

    /**
     * Same stream as observeAll.
     */
    override fun observeAllReminders(): Flow<List<ReminderRepositoryItem>> = observeAll()

    suspend fun allRemindersSnapshot(): List<ReminderRepositoryItem> {
        return dao.allRecordsSnapshot().map { it.toRepositoryItem() }
    }

    suspend fun findOccurrenceItem(occurrenceId: Long): ReminderRepositoryItem? {
        return dao.findOccurrenceRecord(occurrenceId)?.toRepositoryItem()
    }

    suspend fun pendingOccurrences(): List<ReminderRepositoryItem> {
        return dao.pendingOccurrenceRecords().map { it.toRepositoryItem() }
    }

    suspend fun createReminder(
        content: String,
        level: ReminderLevel,
        repeatType: RepeatType,
        triggerAtMillis: Long,
        createdAtMillis: Long,
        repeatRule: RepeatRule? = null,
        familyId: Int? = null,
        assignedToUserId: Int? = null,
        assigneeLabel: String = ""
    ): Long {
        // Only the new reminder id is returned; the occurrence id is dropped.
        return createReminderWithFirstOccurrence(
            content = content,
            level = level,
            repeatType = repeatType,
            triggerAtMillis = triggerAtMillis,
            createdAtMillis = createdAtMillis,
            repeatRule = repeatRule,
            familyId = familyId,
            assignedToUserId = assignedToUserId,
            assigneeLabel = assigneeLabel
        ).reminder.id
    }

    suspend fun createReminderWithFirstOccurrence(
        content: String,
        level: ReminderLevel,
        repeatType: RepeatType,
        triggerAtMillis: Long,
        createdAtMillis: Long,
        repeatRule: RepeatRule? = null,
        familyId: Int? = null,
        assignedToUserId: Int? = null,
        assigneeLabel: String = ""
    ): ReminderRepositoryItem {
        // The reminder is inserted first because the occurrence needs its generated id.
        val reminderId = dao.insertReminder(
            ReminderEntity(
                content = content,
                level = level.name,
                repeatType = repeatType.name,
                repeatRule = repeatRule?.let(RepeatRuleCodec::encode),
                status = ReminderStatus.UPCOMING.name,
                createdAtMillis = createdAtMillis,
                familyId = familyId,
                assignedToUserId = assignedToUserId,
                assigneeLabel = assigneeLabel
            )
        )
        val occurrenceId = dao.insertOccurrence(
            ReminderOccurrenceEntity(
                reminderId = reminderId,
                triggerAtMillis = triggerAtMillis,
                status = ReminderStatus.UPCOMING.name
            )
        )

        // Built from the inputs rather than re-read, so the occurrence has no snooze time.
        return ReminderRepositoryItem(
            reminder = Reminder(
                id = reminderId,
                content = content,
                level = level,
                repeatType = repeatType,
                status = ReminderStatus.UPCOMING,
                createdAtMillis = createdAtMillis,
                repeatRule = repeatRule,
                familyId = familyId,
                assignedToUserId = assignedToUserId,
                assigneeLabel = assigneeLabel
            ),
            occurrence = ReminderOccurrence(
                id = occurrenceId,
                reminderId = reminderId,
                triggerAtMillis = triggerAtMillis,
                status = ReminderStatus.UPCOMING
            )
        )
    }

    suspend fun createReminderWithOccurrences(
        content: String,
        level: ReminderLevel,
        repeatType: RepeatType,
        triggerAtMillis: Long,
        createdAtMillis: Long,
        repeatRule: RepeatRule? = null,
        quietHours: QuietHours = QuietHours.default(),
        calendarFactory: () -> Calendar = { Calendar.getInstance() },
        familyId: Int? = null,
        assignedToUserId: Int? = null,
        assigneeLabel: String = ""
    ): CreatedReminderOccurrences {
        // Trigger times are computed before any insert, so a quiet-hours failure writes nothing.
        val triggerTimes = preGeneratedTriggerTimes(
            triggerAtMillis,
            repeatRule,
            quietHours,
            calendarFactory
        )
        // Safe: the list is either the single first trigger or passed the size check with
        // targetCount of at least 1.
        val firstTrigger = triggerTimes.first()
        val first = createReminderWithFirstOccurrence(
            content = content,
            level = level,
            repeatType = repeatType,
            triggerAtMillis = firstTrigger,
            createdAtMillis = createdAtMillis,
            repeatRule = repeatRule,
            familyId = familyId,
            assignedToUserId = assignedToUserId,
            assigneeLabel = assigneeLabel
        )
        val occurrences = mutableListOf(first.occurrence)
        // The first trigger was already inserted with the reminder.
        triggerTimes.drop(1).forEach { futureTrigger ->
            val occurrenceId = dao.insertOccurrence(
                ReminderOccurrenceEntity(
                    reminderId = first.reminder.id,
                    triggerAtMillis = futureTrigger,
                    status = ReminderStatus.UPCOMING.name
                )
            )
            occurrences += ReminderOccurrence(
                id = occurrenceId,
                reminderId = first.reminder.id,
                triggerAtMillis = futureTrigger,
                status = ReminderStatus.UPCOMING
            )
        }
        return CreatedReminderOccurrences(
            first.reminder,
            occurrences
        )
    }

    private fun preGeneratedTriggerTimes(
        firstTriggerAtMillis: Long,
        repeatRule: RepeatRule?,
        quietHours: QuietHours,
        calendarFactory: () -> Calendar
    ): List<Long> {
        // A null rule or NONE frequency gives exactly one trigger, and quiet hours are never
        // checked for it.
        val normalisedRepeatRule = repeatRule?.takeUnless { it.frequency == RepeatFrequency.NONE }
            ?: return listOf(firstTriggerAtMillis)
        // At most 10 occurrences are pre-generated; a count of zero or less still yields one.
        val targetCount = normalisedRepeatRule.occurrenceCount.coerceIn(1, RepeatRule.MAX_OCCURRENCE_COUNT)
        val triggerTimes = mutableListOf<Long>()
        var candidate = firstTriggerAtMillis
        // The budget allows 2,000 steps per wanted trigger plus 2,000 spare, so 10 triggers get
        // 22,000 steps. Each step, quiet or not, costs one, so a rule whose times keep landing in
        // quiet hours ends the loop instead of spinning forever.
        var searchBudget = targetCount * 2_000 + 2_000
        while (triggerTimes.size < targetCount && searchBudget > 0) {
            if (!QuietHoursPolicy.isQuiet(candidate, quietHours, calendarFactory)) {
                triggerTimes += candidate
            }
            // A null next time, such as a monthly rule with no month days, stops the search early;
            // the require below then fails if too few times were found.
            candidate = nextTriggerAtMillis(candidate, normalisedRepeatRule) ?: break
            searchBudget -= 1
        }
        // Throws IllegalArgumentException when quiet hours or an early stop left fewer than
        // targetCount times.
        require(triggerTimes.size == targetCount) { "循环时间全部落在静默时间内，请修改提醒时间或静默时间" }
        return triggerTimes
    }

    /**
     * True only when the DAO reports exactly one row moved from UPCOMING, or from IN_PROGRESS once
     * started, to DONE.
     */
    suspend fun completeOccurrence(occurrenceId: Long): Boolean =
        dao.transitionOccurrenceStatus(
            occurrenceId = occurrenceId,
            expectedStatus = ReminderStatus.UPCOMING.name,
            newStatus = ReminderStatus.DONE.name
        ) == 1 || dao.transitionOccurrenceStatus(occurrenceId, ReminderStatus.IN_PROGRESS.name, ReminderStatus.DONE.name) == 1

    /**
     * Sets the status unconditionally, unlike completeOccurrence.
     */
    suspend fun startOccurrence(occurrenceId: Long) {
        dao.updateOccurrenceStatus(occurrenceId, ReminderStatus.IN_PROGRESS.name)
    }

    suspend fun cancelOccurrence(occurrenceId: Long) {
        dao.updateOccurrenceStatus(occurrenceId, ReminderStatus.CANCELED.name)
    }

    suspend fun updateReminderAndOccurrence(
        reminderId: Long,
        occurrenceId: Long,
        content: String,
        level: ReminderLevel,
        repeatType: RepeatType,
        repeatRule: RepeatRule?,
        triggerAtMillis: Long,
        familyId: Int? = null,
        assignedToUserId: Int? = null,
        assigneeLabel: String = ""
    ) {
        dao.updateReminderDetails(
            reminderId = reminderId,
            content = content,
            level = level.name,
            repeatType = repeatType.name,
            repeatRule = repeatRule?.let(RepeatRuleCodec::encode)
        )
        dao.updateReminderAssignment(reminderId, familyId, assignedToUserId, assigneeLabel)
        // Editing always puts the occurrence back to UPCOMING, whatever its previous status.
        dao.updateOccurrenceSchedule(
            occurrenceId = occurrenceId,
            triggerAtMillis = triggerAtMillis,
            status = ReminderStatus.UPCOMING.name
        )
    }

    suspend fun replaceFutureRepeatOccurrences(
        reminderId: Long,
        content: String,
        level: ReminderLevel,
        repeatType: RepeatType,
        repeatRule: RepeatRule,
        firstTriggerAtMillis: Long,
        nowMillis: Long,
        quietHours: QuietHours,
        calendarFactory: () -> Calendar,
        familyId: Int? = null,
        assignedToUserId: Int? = null,
        assigneeLabel: String = ""
    ): ReplacedFutureOccurrences {
        // Canceled occurrences are ignored entirely. An UPCOMING one triggering exactly at
        // nowMillis counts as past and is kept.
        val occurrences = dao.findOccurrencesForReminder(reminderId)
            .filterNot { it.status == ReminderStatus.CANCELED.name }
        val currentOrPast = occurrences.filter {
            it.status == ReminderStatus.DONE.name ||
                it.status == ReminderStatus.IN_PROGRESS.name ||
                it.triggerAtMillis <= nowMillis
        }
        val futureUpcoming = occurrences.filter {
            it.status == ReminderStatus.UPCOMING.name && it.triggerAtMillis > nowMillis
        }

        val targetCount = repeatRule.occurrenceCount.coerceIn(1, RepeatRule.MAX_OCCURRENCE_COUNT)
        // Kept occurrences use up the count. With a count of 5 and 2 done or past, 3 new
        // occurrences are generated.
        val futureCount = (targetCount - currentOrPast.size).coerceAtLeast(0)
        // This can throw from the quiet-hours check, before anything below is written.
        val futureTriggers = if (futureCount == 0) emptyList() else preGeneratedTriggerTimes(
            firstTriggerAtMillis = firstTriggerAtMillis,
            repeatRule = repeatRule.copy(occurrenceCount = futureCount),
            quietHours = quietHours,
            calendarFactory = calendarFactory
        )

        dao.updateReminderDetails(
            reminderId = reminderId,
            content = content,
            level = level.name,
            repeatType = repeatType.name,
            repeatRule = RepeatRuleCodec.encode(repeatRule)
        )
        dao.updateReminderAssignment(reminderId, familyId, assignedToUserId, assigneeLabel)
        // Future upcoming occurrences are marked canceled, not deleted, and their ids are returned
        // either way.
        futureUpcoming.forEach { dao.updateOccurrenceStatus(it.id, ReminderStatus.CANCELED.name) }
        if (futureCount == 0) {
            // The cancellations above have already been written even when nothing new is created.
            return ReplacedFutureOccurrences(futureUpcoming.map { it.id }, emptyList())
        }

        val created = futureTriggers.map { triggerAtMillis ->
            val occurrenceId = dao.insertOccurrence(
                ReminderOccurrenceEntity(
                    reminderId = reminderId,
                    triggerAtMillis = triggerAtMillis,
                    status = ReminderStatus.UPCOMING.name
                )
            )
            ReminderOccurrence(
                id = occurrenceId,
                reminderId = reminderId,
                triggerAtMillis = triggerAtMillis,
                status = ReminderStatus.UPCOMING
            )
        }
        return ReplacedFutureOccurrences(futureUpcoming.map { it.id }, created)
    }

    suspend fun snoozeOccurrence(occurrenceId: Long, snoozedTriggerAtMillis: Long): Long? {
        return dao.snoozeUpcomingOccurrence(occurrenceId, snoozedTriggerAtMillis)
    }

    suspend fun cancelReminder(reminderId: Long) {
        // The reminder is canceled first, then its pending occurrences.
        dao.updateReminderStatus(reminderId, ReminderStatus.CANCELED.name)
        dao.updatePendingOccurrencesForReminder(reminderId, ReminderStatus.CANCELED.name)
    }

    suspend fun createNextRepeatOccurrence(occurrenceId: Long): ReminderOccurrence? {
        // If a later upcoming occurrence already exists it is returned instead of inserting
        // another, so repeated calls for the same occurrence create no duplicates.
        val currentOccurrence = dao.findOccurrence(occurrenceId) ?: return null
        val reminder = dao.findReminder(currentOccurrence.reminderId) ?: return null
        val existingNextOccurrence = dao.findNextUpcomingOccurrence(
            reminderId = reminder.id,
            afterTriggerAtMillis = currentOccurrence.triggerAtMillis
        )
        if (existingNextOccurrence != null) {
            return ReminderOccurrence(
                id = existingNextOccurrence.id,
                reminderId = existingNextOccurrence.reminderId,
                triggerAtMillis = existingNextOccurrence.triggerAtMillis,
                status = runCatching { ReminderStatus.valueOf(existingNextOccurrence.status) }
                    .getOrDefault(ReminderStatus.UPCOMING),
                snoozedFromMillis = existingNextOccurrence.snoozedFromMillis
            )
        }

        val repeatRule = reminder.repeatRule?.let(RepeatRuleCodec::decode)
        val repeatType = runCatching { RepeatType.valueOf(reminder.repeatType) }
            .getOrDefault(RepeatType.NONE)
        // The repeat rule is tried first. The plain repeat type is the fallback when the rule is
        // missing or yields no time.
        val nextTriggerAt = nextTriggerAtMillis(currentOccurrence.triggerAtMillis, repeatRule, repeatType)
            ?: return null
        val newOccurrenceId = dao.insertOccurrence(
            ReminderOccurrenceEntity(
                reminderId = reminder.id,
                triggerAtMillis = nextTriggerAt,
                status = ReminderStatus.UPCOMING.name
            )
        )

        return ReminderOccurrence(
            id = newOccurrenceId,
            reminderId = reminder.id,
            triggerAtMillis = nextTriggerAt,
            status = ReminderStatus.UPCOMING
        )
    }

    private fun nextTriggerAtMillis(
        triggerAtMillis: Long,
        repeatRule: RepeatRule?,
        repeatType: RepeatType
    ): Long? {
        if (repeatRule != null) {
            val repeatRuleNextTriggerAt = nextTriggerAtMillis(triggerAtMillis, repeatRule)
            if (repeatRuleNextTriggerAt != null) {
                return repeatRuleNextTriggerAt
            }
        }
        return nextTriggerAtMillis(triggerAtMillis, repeatType)
    }

    private fun nextTriggerAtMillis(triggerAtMillis: Long, repeatRule: RepeatRule): Long? {
        return when (repeatRule.frequency) {
            RepeatFrequency.NONE -> null
            // Interval is forced to at least 1 so a zero or negative interval never returns the
            // same time. For example, HOURLY with interval 3 adds 10,800,000 ms.
            RepeatFrequency.MINUTELY -> triggerAtMillis + (safeInterval(repeatRule) * MINUTE_MILLIS)
            RepeatFrequency.HOURLY -> triggerAtMillis + (safeInterval(repeatRule) * HOUR_MILLIS)
            // Adds a fixed 86,400,000 ms per day, so across a daylight-saving change the
            // wall-clock time shifts by an hour.
            RepeatFrequency.DAILY -> triggerAtMillis + (safeInterval(repeatRule) * DAY_MILLIS)
            RepeatFrequency.WEEKLY -> weeklyRepeatRuleTriggerAtMillis(triggerAtMillis, repeatRule)
            RepeatFrequency.MONTHLY -> monthlyRepeatRuleTriggerAtMillis(triggerAtMillis, repeatRule)
            RepeatFrequency.YEARLY -> yearlyRepeatRuleTriggerAtMillis(triggerAtMillis, repeatRule)
        }
    }

    private fun nextTriggerAtMillis(triggerAtMillis: Long, repeatType: RepeatType): Long? {
        return when (repeatType) {
            RepeatType.NONE -> null
            RepeatType.DAILY -> triggerAtMillis + DAY_MILLIS
            RepeatType.WEEKLY -> triggerAtMillis + DAY_MILLIS * 7
            // Calendar clamps a Feb 29 trigger to Feb 28 of the next year.
            RepeatType.YEARLY -> Calendar.getInstance().run {
                timeInMillis = triggerAtMillis
                add(Calendar.YEAR, 1)
                timeInMillis
            }
        }
    }

    private fun weeklyRepeatRuleTriggerAtMillis(triggerAtMillis: Long, repeatRule: RepeatRule): Long? {
        val weeklyWeekdays = repeatRule.weekdays
        // With no weekdays the rule falls back to a plain seven-day step.
        if (weeklyWeekdays.isEmpty()) return triggerAtMillis + DAY_MILLIS * 7

        // Searches the seven days after the trigger, never the same day, and takes the first
        // matching weekday. Days past the trigger's week (Monday to Sunday) lie interval - 1 more
        // weeks on, so interval 2 skips every other week. The result is null if no weekday value
        // matches.
        val daysLeftInWeek = 7 - toDomainWeekday(Calendar.getInstance().apply { timeInMillis = triggerAtMillis })
        val skippedDays = (repeatRule.interval.coerceAtLeast(1) - 1) * 7
        return candidateFromDayOffsets(triggerAtMillis, (1..7).map { if (it > daysLeftInWeek) it + skippedDays else it }) { candidate ->
            toDomainWeekday(candidate) in weeklyWeekdays
        }
    }

    private fun monthlyRepeatRuleTriggerAtMillis(triggerAtMillis: Long, repeatRule: RepeatRule): Long? {
        val days = repeatRule.monthDays.sorted()
        if (days.isEmpty()) return null

        val source = Calendar.getInstance().apply { timeInMillis = triggerAtMillis }
        // Looks up to 24 months ahead and returns the earliest candidate strictly after the
        // trigger.
        return (0..24)
            .asSequence()
            .flatMap { monthOffset ->
                days.asSequence().mapNotNull { day ->
                    (source.clone() as Calendar).apply {
                        add(Calendar.MONTH, monthOffset)
                        set(Calendar.DAY_OF_MONTH, 1)
                        // The day was set to 1 first so the maximum is read for the target month,
                        // not a month rolled over from the source day.
                        val maximumDay = getActualMaximum(Calendar.DAY_OF_MONTH)
                        // Days past the month's end are skipped, not clamped. A Jan 31 trigger
                        // with days [30, 31] next fires on Mar 30, at the same time of day.
                        if (day > maximumDay) return@mapNotNull null
                        set(Calendar.DAY_OF_MONTH, day)
                        copyTimeOfDayFrom(this, source)
                        if (timeInMillis <= triggerAtMillis) return@mapNotNull null
                    }.timeInMillis
                }
            }
            .minOrNull()
    }

    private fun yearlyRepeatRuleTriggerAtMillis(triggerAtMillis: Long, repeatRule: RepeatRule): Long? {
        val months = repeatRule.months.sorted()
        if (months.isEmpty()) return null
        val days = repeatRule.monthDays.sorted()
        if (days.isEmpty()) return null

        val source = Calendar.getInstance().apply { timeInMillis = triggerAtMillis }
        // Eleven years covers the longest gap between leap years, so a Feb 29 rule still finds a
        // date.
        return (0..10)
            .asSequence()
            .flatMap { yearOffset ->
                months.asSequence().flatMap { month ->
                    days.asSequence().mapNotNull { day ->
                        (source.clone() as Calendar).apply {
                            // Months are 1..12 and Calendar.MONTH is 0-based.
                            // The day is reset to 1 before the maximum check so a source day like
                            // 31 cannot roll the month over.
                            add(Calendar.YEAR, yearOffset)
                            set(Calendar.MONTH, month - 1)
                            set(Calendar.DAY_OF_MONTH, 1)
                            if (day > getActualMaximum(Calendar.DAY_OF_MONTH)) return@mapNotNull null
                            set(Calendar.DAY_OF_MONTH, day)
                            copyTimeOfDayFrom(this, source)
                            // Only times strictly after the trigger count, which keeps the current
                            // occurrence from being returned again.
                            if (timeInMillis <= triggerAtMillis) return@mapNotNull null
                        }.timeInMillis
                    }
                }
            }
            .minOrNull()
    }

    private fun candidateFromDayOffsets(
        triggerAtMillis: Long,
        dayOffsets: Iterable<Int>,
        predicate: (Calendar) -> Boolean
    ): Long? = dayOffsets.asSequence()
        .map { dayOffset ->
            Calendar.getInstance().apply {
                timeInMillis = triggerAtMillis
                // Adding days keeps the local time of day; a candidate is not always a whole
                // number of 24-hour periods later.
                add(Calendar.DAY_OF_MONTH, dayOffset)
            }
        }
        .firstOrNull(predicate)
        ?.timeInMillis

    private fun copyTimeOfDayFrom(target: Calendar, source: Calendar) {
        target.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY))
        target.set(Calendar.MINUTE, source.get(Calendar.MINUTE))
        target.set(Calendar.SECOND, source.get(Calendar.SECOND))
        target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND))
    }

    /**
     * Maps Calendar weekdays to Monday=1 through Sunday=7.
     */
    private fun toDomainWeekday(calendar: Calendar): Int = when (calendar.get(Calendar.DAY_OF_WEEK)) {
        Calendar.SUNDAY -> 7
        Calendar.MONDAY -> 1
        Calendar.TUESDAY -> 2
        Calendar.WEDNESDAY -> 3
        Calendar.THURSDAY -> 4
        Calendar.FRIDAY -> 5
        Calendar.SATURDAY -> 6
        else -> 1
    }

    private fun safeInterval(repeatRule: RepeatRule): Long {
        return repeatRule.interval.coerceAtLeast(1).toLong()
    }

    /**
     * Unknown stored enum names fall back to MEDIUM, NONE and UPCOMING rather than throwing.
     */
    private fun ReminderOccurrenceRecord.toRepositoryItem(): ReminderRepositoryItem {
        return ReminderRepositoryItem(
            reminder = Reminder(
                id = reminderId,
                content = content,
                level = enumValueOrDefault(level, ReminderLevel.MEDIUM),
                repeatType = enumValueOrDefault(repeatType, RepeatType.NONE),
                status = enumValueOrDefault(reminderStatus, ReminderStatus.UPCOMING),
                createdAtMillis = createdAtMillis,
                repeatRule = repeatRule?.let(RepeatRuleCodec::decode),
                familyId = familyId,
                assignedToUserId = assignedToUserId,
                assigneeLabel = assigneeLabel
            ),
            occurrence = ReminderOccurrence(
                id = occurrenceId,
                reminderId = reminderId,
                triggerAtMillis = triggerAtMillis,
                status = enumValueOrDefault(occurrenceStatus, ReminderStatus.UPCOMING),
                snoozedFromMillis = snoozedFromMillis
            )
        )
    }

    private inline fun <reified T : Enum<T>> enumValueOrDefault(
        value: String,
        default: T
    ): T {
        // enumValueOf throws IllegalArgumentException on an unknown name, which is caught here.
        return runCatching { enumValueOf<T>(value) }.getOrDefault(default)
    }

    private companion object {
        const val MINUTE_MILLIS: Long = 60 * 1000L
        const val HOUR_MILLIS: Long = 60 * 60 * 1000L
        const val DAY_MILLIS: Long = 24 * 60 * 60 * 1000L
    }
}
