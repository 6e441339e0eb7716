/*
 * Turns free text or speech into a reminder preview, lets the user adjust it, and then creates a
 * new reminder or updates an existing one. Each text change is parsed locally into a
 * ParsedReminder. stateForParsed then builds the whole UI state from it, including a computed next
 * trigger time. When the local parse fails or lacks a time, an optional correction parser runs
 * asynchronously, and its result is applied only if the state has not changed meanwhile. Preview
 * edits update the state in place and recompute canConfirm through ReminderDraftValidator.
 * confirm() snapshots the state, launches creation or update on actionScope(), and maps the result
 * or failure back into the state.
 */
package com.prironia.app.ui.create

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prironia.app.core.create.ReminderDraft
import com.prironia.app.core.create.ReminderDraftValidator
import com.prironia.app.core.model.ParsedReminder
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.core.model.ScheduleType
import com.prironia.app.core.time.RepeatRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When editTarget is given, the screen is in edit mode: it starts filled from the target, voice
 * capture does not clear it, and confirm() tries updateFromDraft before falling back to
 * createFromDraft. All time math goes through nowMillis and calendarFactory, except in
 * stateForEditTarget.
 */
class CreateReminderViewModel(
    private val parser: ReminderCreationParser,
    private val semanticCorrectionParser: SemanticCorrectionParser? = null,
    private val creator: ReminderCreator,
    private val editTarget: ReminderEditTarget? = null,
    private val defaultLevel: ReminderLevel = ReminderLevel.MEDIUM,
    private val scope: CoroutineScope? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val calendarFactory: () -> java.util.Calendar = { java.util.Calendar.getInstance() },
) : ViewModel() {
    // This is the single source of truth for the screen. Every handler replaces it or changes it
    // through update, so concurrent changes from the correction coroutine and user events are
    // applied atomically.
    private val mutableUiState = MutableStateFlow(CreateReminderUiState())
    val uiState: StateFlow<CreateReminderUiState> = mutableUiState.asStateFlow()

    init {
        if (editTarget != null) {
            // The edit target replaces the empty default state before any handler can run, so the
            // first emitted state is already filled.
            mutableUiState.value = stateForEditTarget(editTarget)
        }
    }

    fun onTextChanged(text: String) {
        // Typed text may trigger semantic correction, unlike speech partials.
        applyText(text, allowCorrection = true)
    }

    fun onSpeechPartial(text: String) {
        // Blank partial results are ignored, so a pause in speech does not wipe the current
        // preview the way blank typed text does in applyText.
        if (text.isBlank()) return
        applyText(text, allowCorrection = false)
    }

    fun onVoiceCaptureStarted() {
        // In edit mode the existing reminder is kept when voice capture starts; only a new
        // reminder is reset to the empty state.
        if (editTarget == null) {
            mutableUiState.value = CreateReminderUiState()
        }
    }

    private fun applyText(text: String, allowCorrection: Boolean) {
        val trimmed = text.trim()
        // Empty or whitespace-only input resets everything, including any picked assignee, because
        // stateForParsed is skipped.
        if (trimmed.isEmpty()) {
            mutableUiState.value = CreateReminderUiState()
            return
        }

        val parsed = parser.parse(trimmed)
        // The local result is shown at once. Correction may later replace it, but only if it
        // succeeds with a concrete time.
        mutableUiState.value = stateForParsed(trimmed, parsed)
        if (allowCorrection && (!parsed.success || parsed.needsManualTime)) {
            requestSemanticCorrection(trimmed, parsed)
        }
    }

    fun onPreviewContentChanged(content: String) {
        mutableUiState.update { state ->
            val preview = state.preview ?: return@update state
            val updated = preview.copy(content = content)
            // Content changes can make a draft valid or invalid, so canConfirm is recomputed here.
            // The level and assignee handlers below leave canConfirm untouched.
            state.copy(
                preview = updated,
                canConfirm = canConfirm(state.parsedReminder, updated),
            )
        }
    }

    fun onPreviewLevelSelected(level: ReminderLevel) {
        mutableUiState.update { state ->
            val preview = state.preview ?: return@update state
            state.copy(preview = preview.copy(level = level))
        }
    }

    fun onPreviewAssigneeSelected(option: ReminderAssigneeOption) {
        mutableUiState.update { state ->
            val preview = state.preview ?: return@update state
            state.copy(
                preview = preview.copy(
                    familyId = option.familyId,
                    assignedToUserId = option.userId,
                    assigneeLabel = option.label,
                ),
            )
        }
    }

    // Cycles: once -> daily -> weekly -> monthly -> once.
    fun onRepeatToggled() {
        // Branch order matters: the MONTHLY check comes first because a monthly preview also has
        // repeatType NONE and would otherwise match the once branch. Any other preview that has a
        // rule but is neither DAILY nor monthly, such as weekly or a parsed hourly rule, falls to
        // the last branch and becomes monthly.
        mutableUiState.update { state ->
            val preview = state.preview ?: return@update state
            val updated = if (preview.repeatRule?.frequency == com.prironia.app.core.time.RepeatFrequency.MONTHLY) {
                preview.copy(repeatType = RepeatType.NONE, scheduleType = ScheduleType.ABSOLUTE, repeatRule = null)
            } else if (preview.repeatType == RepeatType.NONE && preview.repeatRule == null) {
                preview.copy(repeatType = RepeatType.DAILY, scheduleType = ScheduleType.REPEATING, repeatRule = null)
            } else if (preview.repeatType == RepeatType.DAILY) {
                preview.copy(repeatType = RepeatType.WEEKLY, scheduleType = ScheduleType.REPEATING, repeatRule = null)
            } else {
                // Monthly repetition is carried only by the rule, with repeatType NONE. The month
                // day comes from the current trigger time, or from today when there is none; for
                // example, a trigger on the 15th gives monthDays {15}.
                preview.copy(
                    repeatType = RepeatType.NONE,
                    scheduleType = ScheduleType.REPEATING,
                    repeatRule = RepeatRule(
                        frequency = com.prironia.app.core.time.RepeatFrequency.MONTHLY,
                        monthDays = setOf(monthDayFor(preview.triggerAtMillis)),
                    ),
                )
            }
            state.copy(
                preview = updated,
                canConfirm = canConfirm(state.parsedReminder, updated),
            )
        }
    }

    fun onRepeatOccurrenceCountChanged(count: Int) {
        mutableUiState.update { state ->
            val preview = state.preview ?: return@update state
            // Only rule-based repetition has an occurrence count; daily and weekly toggles set no
            // rule, so the change is ignored for them.
            val repeatRule = preview.repeatRule ?: return@update state
            state.copy(
                preview = preview.copy(repeatRule = repeatRule.copy(occurrenceCount = count.coerceIn(1, RepeatRule.MAX_OCCURRENCE_COUNT))),
            )
        }
    }

    fun onManualTimeSelected(hour: Int, minute: Int, dayOffset: Int) {
        // The offset is applied to today's calendar date before splitting it into year, month and
        // day, so it crosses month and year ends. For example, dayOffset 1 on Dec 31 gives year+1,
        // month 1, day 1.
        val today = calendarFactory().apply { timeInMillis = nowMillis() }
        today.add(java.util.Calendar.DAY_OF_MONTH, dayOffset)
        onManualDateTimeSelected(
            year = today.get(java.util.Calendar.YEAR),
            month = today.get(java.util.Calendar.MONTH) + 1,
            day = today.get(java.util.Calendar.DAY_OF_MONTH),
            hour = hour,
            minute = minute,
        )
    }

    fun onManualDateTimeSelected(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        mutableUiState.update { state ->
            val preview = state.preview ?: return@update state
            // Picking a manual time always makes the reminder one-shot at that moment, while any
            // repeat fields already in the preview are left as they were.
            val updatedPreview = preview.copy(
                scheduleType = ScheduleType.ABSOLUTE,
                triggerAtMillis = manualTriggerAtMillis(
                    year = year,
                    month = month,
                    day = day,
                    hour = hour,
                    minute = minute,
                ),
            )
            // The status follows the validator, so a time already in the past keeps the screen at
            // NEEDS_MANUAL_TIME.
            val canConfirm = canConfirm(state.parsedReminder, updatedPreview)
            state.copy(
                status = if (canConfirm) CreateReminderUiStatus.READY_TO_CONFIRM else CreateReminderUiStatus.NEEDS_MANUAL_TIME,
                canConfirm = canConfirm,
                preview = updatedPreview,
            )
        }
    }

    fun useExample(exampleText: String = DEFAULT_EXAMPLE_TEXT) {
        onTextChanged(exampleText)
    }

    private fun requestSemanticCorrection(
        text: String,
        localParsed: ParsedReminder,
    ) {
        // Without a correction parser the local result simply stands.
        val correctionParser = semanticCorrectionParser ?: return
        // The correction parser runs asynchronously, so the user may have typed more, or picked a
        // level, assignee or time, by the time it answers; then what the user did stays.
        val requested = mutableUiState.value
        actionScope().launch {
            // A null answer from the correction parser means no correction, and the state is left
            // alone.
            val corrected = correctionParser.parse(text, localParsed) ?: return@launch
            mutableUiState.update { state ->
                if (state != requested) return@update state
                // A correction is applied only when it is fully usable; a failed or time-less
                // correction never overwrites the local parse.
                if (corrected.success && !corrected.needsManualTime) {
                    stateForParsed(text, corrected)
                } else {
                    state
                }
            }
        }
    }

    fun confirm() {
        val current = uiState.value
        // Confirmation needs both a parse and a preview, so it does nothing before any text has
        // been entered.
        val parsedSnapshot = current.parsedReminder ?: return
        val previewSnapshot = current.preview ?: return
        // This guard repeats the checks the button state should already enforce, so a stale tap or
        // a blank input or content cannot start a create.
        if (!current.canConfirm || current.inputText.isBlank() || previewSnapshot.content.trim().isEmpty()) return

        // The command is built from the snapshots taken above, so edits made while the coroutine
        // runs do not leak into the saved reminder.
        actionScope().launch {
            // Setting CREATING and canConfirm=false first blocks a second confirm while this one
            // is in flight.
            mutableUiState.update { state ->
                state.copy(
                    status = CreateReminderUiStatus.CREATING,
                    canConfirm = false,
                    errorMessage = null,
                )
            }

            val command = CreateReminderDraft(
                sourceText = current.inputText,
                parsedReminder = parsedSnapshot,
                content = previewSnapshot.content,
                level = previewSnapshot.level,
                repeatType = previewSnapshot.repeatType,
                repeatRule = previewSnapshot.repeatRule,
                triggerAtMillis = previewSnapshot.triggerAtMillis,
                familyId = previewSnapshot.familyId,
                assignedToUserId = previewSnapshot.assignedToUserId,
                assigneeLabel = previewSnapshot.assigneeLabel,
            )

            // Exceptions from either creator call end up in onFailure instead of escaping the
            // coroutine.
            runCatching {
                val target = editTarget
                // In edit mode, a null result from updateFromDraft falls through to
                // createFromDraft, so the draft is saved as a new reminder instead.
                val updated = if (target != null) {
                    creator.updateFromDraft(
                        reminderId = target.reminderId,
                        occurrenceId = target.occurrenceId,
                        draft = command,
                    )
                } else {
                    null
                }
                updated ?: creator.createFromDraft(command)
            }
                .onSuccess(::applyCreateResult)
                .onFailure { error ->
                    mutableUiState.update { state ->
                        state.copy(
                            status = CreateReminderUiStatus.ERROR,
                            canConfirm = true,
                            errorMessage = error.message,
                        )
                    }
                }
        }
    }

    // The result is taken as success only when it carries both ids. Anything else is treated as
    // needing a manual time.
    private fun applyCreateResult(result: CreateReminderResult) {
        mutableUiState.update { state ->
            if (result.success && result.reminderId != null && result.occurrenceId != null) {
                state.copy(
                    status = CreateReminderUiStatus.CREATED,
                    canConfirm = false,
                    createdReminderId = result.reminderId,
                    createdOccurrenceId = result.occurrenceId,
                    errorMessage = null,
                )
            } else {
                // On an unsuccessful result, the preview is rebuilt from the parse returned by the
                // creator. The user's family and assignee are kept, and the assignee label falls
                // back to the same default that stateForParsed uses.
                state.copy(
                    status = CreateReminderUiStatus.NEEDS_MANUAL_TIME,
                    canConfirm = false,
                    preview = CreateReminderPreview(
                        content = result.parsedReminder.content,
                        level = result.parsedReminder.level,
                        repeatType = result.parsedReminder.repeatType,
                        scheduleType = result.parsedReminder.scheduleType,
                        repeatRule = result.parsedReminder.repeatRule,
                        familyId = state.preview?.familyId,
                        assignedToUserId = state.preview?.assignedToUserId,
                        assigneeLabel = state.preview?.assigneeLabel ?: "自己",
                    ),
                    errorMessage = null,
                )
            }
        }
    }

    // The injected scope is used when one is given; otherwise the ViewModel's own scope is used,
    // so the work is cancelled with the ViewModel.
    private fun actionScope(): CoroutineScope = scope ?: viewModelScope

    private fun stateForParsed(
        inputText: String,
        parsed: ParsedReminder,
    ): CreateReminderUiState {
        // A parse is ready only when it succeeded and still has a time. Anything else starts at
        // NEEDS_MANUAL_TIME with confirm disabled.
        val ready = parsed.success && !parsed.needsManualTime
        // The family and assignee picked (or being edited) stay when the text is read again.
        val kept = mutableUiState.value.preview
        return CreateReminderUiState(
            inputText = inputText,
            status = if (ready) CreateReminderUiStatus.READY_TO_CONFIRM else CreateReminderUiStatus.NEEDS_MANUAL_TIME,
            canConfirm = ready,
            parsedReminder = parsed,
            preview = CreateReminderPreview(
                content = parsed.content,
                level = effectiveLevel(inputText, parsed.level),
                repeatType = parsed.repeatType,
                scheduleType = parsed.scheduleType,
                repeatRule = parsed.repeatRule,
                triggerAtMillis = previewTriggerAtMillis(parsed),
                familyId = kept?.familyId,
                assignedToUserId = kept?.assignedToUserId,
                assigneeLabel = kept?.assigneeLabel ?: "自己",
            ),
        )
    }

    // An explicitly spoken level wins; otherwise the parser's medium level falls back to the configured default.
    private fun effectiveLevel(
        inputText: String,
        parsedLevel: ReminderLevel,
    ): ReminderLevel {
        // If the input names any of the three level phrases, the parsed level stands as given,
        // even when it is MEDIUM.
        if (listOf("强提醒", "中提醒", "弱提醒").any(inputText::contains)) {
            return parsedLevel
        }
        // Without such a phrase, MEDIUM is read as "not specified". For example, defaultLevel LOW
        // turns a MEDIUM parse into LOW, while a parsed HIGH or LOW is kept.
        return if (parsedLevel == ReminderLevel.MEDIUM) defaultLevel else parsedLevel
    }

    private fun stateForEditTarget(target: ReminderEditTarget): CreateReminderUiState {
        val calendar = java.util.Calendar.getInstance().apply { timeInMillis = target.triggerAtMillis }
        // The same rule as the repeat toggle: a schedule is one-shot only when it has neither a
        // repeat type nor a rule.
        val scheduleType = if (target.repeatType == RepeatType.NONE && target.repeatRule == null) {
            ScheduleType.ABSOLUTE
        } else {
            ScheduleType.REPEATING
        }
        // A synthetic successful parse lets canConfirm and confirm() treat the edited reminder
        // like freshly parsed text. The hour and minute are read from the stored trigger time in
        // the default calendar.
        val parsed = ParsedReminder(
            success = true,
            needsManualTime = false,
            content = target.content,
            scheduleType = scheduleType,
            repeatType = target.repeatType,
            level = target.level,
            dayOffset = 0,
            hour = calendar.get(java.util.Calendar.HOUR_OF_DAY),
            minute = calendar.get(java.util.Calendar.MINUTE),
            repeatRule = target.repeatRule,
        )
        return CreateReminderUiState(
            inputText = target.sourceText,
            status = CreateReminderUiStatus.READY_TO_CONFIRM,
            canConfirm = true,
            parsedReminder = parsed,
            preview = CreateReminderPreview(
                content = target.content,
                level = target.level,
                repeatType = target.repeatType,
                scheduleType = scheduleType,
                repeatRule = target.repeatRule,
                triggerAtMillis = target.triggerAtMillis,
                familyId = target.familyId,
                assignedToUserId = target.assignedToUserId,
                assigneeLabel = target.assigneeLabel,
            ),
        )
    }

    private fun canConfirm(
        parsed: ParsedReminder?,
        preview: CreateReminderPreview,
    ): Boolean =
        preview.triggerAtMillis?.let { triggerAtMillis ->
            ReminderDraftValidator.validate(
                ReminderDraft(
                    sourceText = "",
                    content = preview.content,
                    triggerAtMillis = triggerAtMillis,
                    scheduleType = preview.scheduleType,
                    repeatType = preview.repeatType,
                    repeatRule = preview.repeatRule,
                    level = preview.level,
                ),
                nowMillis = nowMillis(),
            ).canConfirm
        } ?: (parsed?.success == true && !parsed.needsManualTime && preview.content.trim().isNotEmpty())

    private fun manualTriggerAtMillis(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
    ): Long {
        // Starting from now and then setting every field from year down to millisecond leaves
        // nothing from the current time. For example, (2024, 3, 5, 9, 30) becomes March 5 2024
        // 09:30:00.000.
        val calendar = calendarFactory().apply { timeInMillis = nowMillis() }
        calendar.set(java.util.Calendar.YEAR, year)
        // This converts the 1-based month to Calendar's 0-based field; month 3 becomes
        // Calendar.MARCH (2).
        calendar.set(java.util.Calendar.MONTH, month - 1)
        calendar.set(java.util.Calendar.DAY_OF_MONTH, day)
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour)
        calendar.set(java.util.Calendar.MINUTE, minute)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    private fun monthDayFor(triggerAtMillis: Long?): Int {
        val calendar = calendarFactory().apply {
            timeInMillis = triggerAtMillis ?: nowMillis()
        }
        return calendar.get(java.util.Calendar.DAY_OF_MONTH)
    }

    private fun previewTriggerAtMillis(parsed: ParsedReminder): Long? {
        return when (parsed.scheduleType) {
            ScheduleType.ABSOLUTE -> {
                // Without an hour there is no trigger time to compute; a missing minute means on
                // the hour.
                val hour = parsed.hour ?: return null
                val minute = parsed.minute ?: 0
                val base = nowMillis()
                val calendar = calendarFactory().apply {
                    timeInMillis = base
                    // The day offset is applied before the time of day is set, so "day after
                    // tomorrow at 8" becomes base plus 2 days at 08:00:00.
                    add(java.util.Calendar.DAY_OF_MONTH, parsed.dayOffset ?: 0)
                    set(java.util.Calendar.HOUR_OF_DAY, hour)
                    set(java.util.Calendar.MINUTE, minute)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }
                // Only a same-day time that has already passed rolls to tomorrow. For example, at
                // 15:00 a parsed "9:00" with no offset gives tomorrow 09:00, while an explicit
                // offset is never shifted.
                if ((parsed.dayOffset == null || parsed.dayOffset == 0) && calendar.timeInMillis <= base) {
                    calendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
                }
                calendar.timeInMillis
            }

            // A relative reminder needs a positive minute count; for example, 5 gives now +
            // 300,000 ms, and 0 or null gives no time.
            ScheduleType.RELATIVE -> parsed.minutesFromNow
                ?.takeIf { it > 0 }
                ?.let { minutesFromNow ->
                    nowMillis() + minutesFromNow * 60_000L
                }

            ScheduleType.REPEATING -> {
                // The repeating sources are tried in order: explicit rule, then a single weekday,
                // then month plus day, then a plain daily time.
                parsed.repeatRule?.let { return repeatRuleTriggerAtMillis(parsed, it) }
                parsed.weekday?.let { return weeklyTriggerAtMillis(parsed, it) }
                if (parsed.month != null && parsed.dayOfMonth != null) {
                    yearlyTriggerAtMillis(parsed)
                } else {
                    val hour = parsed.hour ?: return null
                    val minute = parsed.minute ?: 0
                    val base = nowMillis()
                    val calendar = calendarFactory().apply {
                        timeInMillis = base
                        set(java.util.Calendar.HOUR_OF_DAY, hour)
                        set(java.util.Calendar.MINUTE, minute)
                        set(java.util.Calendar.SECOND, 0)
                        set(java.util.Calendar.MILLISECOND, 0)
                    }
                    // For the daily fallback, the next occurrence is today if the time is still
                    // ahead, otherwise tomorrow.
                    if (calendar.timeInMillis <= base) {
                        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
                    }
                    calendar.timeInMillis
                }
            }

            ScheduleType.UNKNOWN -> null
        }
    }

    private fun repeatRuleTriggerAtMillis(
        parsed: ParsedReminder,
        rule: RepeatRule,
    ): Long? =
        when (rule.frequency) {
            // A minutely rule's first trigger is taken from the parsed offset, not from the rule's
            // interval.
            com.prironia.app.core.time.RepeatFrequency.MINUTELY -> parsed.minutesFromNow
                ?.takeIf { it > 0 }
                ?.let { minutesFromNow -> nowMillis() + minutesFromNow * 60_000L }

            com.prironia.app.core.time.RepeatFrequency.HOURLY -> hourlyTriggerAtMillis(parsed, rule)
            com.prironia.app.core.time.RepeatFrequency.DAILY -> dailyTriggerAtMillis(parsed)
            com.prironia.app.core.time.RepeatFrequency.WEEKLY -> weeklyRuleTriggerAtMillis(parsed, rule)
            com.prironia.app.core.time.RepeatFrequency.MONTHLY -> monthlyRuleTriggerAtMillis(parsed, rule)
            com.prironia.app.core.time.RepeatFrequency.YEARLY -> yearlyRuleTriggerAtMillis(parsed, rule)
            com.prironia.app.core.time.RepeatFrequency.NONE -> null
        }

    private fun hourlyTriggerAtMillis(
        parsed: ParsedReminder,
        rule: RepeatRule,
    ): Long? {
        // A positive relative offset takes priority over a clock time for hourly rules.
        parsed.minutesFromNow?.takeIf { it > 0 }?.let { minutesFromNow ->
            return nowMillis() + minutesFromNow * 60_000L
        }

        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        // Non-positive intervals are treated as 1 so the loop below always advances and ends.
        val interval = rule.interval.coerceAtLeast(1)
        val base = nowMillis()
        val calendar = calendarFactory().apply {
            timeInMillis = base
            setTimeOfDay(hour, minute)
        }
        // The loop steps from today's hour:minute in interval-hour jumps until past now. For
        // example, at 14:10 with 09:00 and interval 2, it goes 09, 11, 13, then stops at 15:00. A
        // time still ahead today is returned unchanged.
        while (calendar.timeInMillis <= base) {
            calendar.add(java.util.Calendar.HOUR_OF_DAY, interval)
        }
        return calendar.timeInMillis
    }

    // This uses the same roll-to-tomorrow rule as the plain daily case in previewTriggerAtMillis.
    private fun dailyTriggerAtMillis(parsed: ParsedReminder): Long? {
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val base = nowMillis()
        val calendar = calendarFactory().apply {
            timeInMillis = base
            setTimeOfDay(hour, minute)
        }
        if (calendar.timeInMillis <= base) {
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        return calendar.timeInMillis
    }

    private fun weeklyRuleTriggerAtMillis(
        parsed: ParsedReminder,
        rule: RepeatRule,
    ): Long? {
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        // A weekly rule without weekdays yields no time rather than a guess.
        val weekdays = rule.weekdays.takeIf { it.isNotEmpty() } ?: return null
        val base = nowMillis()
        // This scans day offsets 0 through 7×interval. For interval 1 that is 8 days, so a weekday
        // that is today but whose time has passed is found again next week. The sequence is lazy,
        // so calendars are built only up to the first match.
        return (0..7 * rule.interval.coerceAtLeast(1)).asSequence()
            .map { offset ->
                calendarFactory().apply {
                    timeInMillis = base
                    add(java.util.Calendar.DAY_OF_MONTH, offset)
                    setTimeOfDay(hour, minute)
                }
            }
            .firstOrNull { calendar ->
                calendar.timeInMillis > base && calendar.toDomainWeekday() in weekdays
            }
            ?.timeInMillis
    }

    private fun weeklyTriggerAtMillis(
        parsed: ParsedReminder,
        weekday: Int,
    ): Long? = weeklyRuleTriggerAtMillis(
        parsed,
        RepeatRule(
            frequency = com.prironia.app.core.time.RepeatFrequency.WEEKLY,
            weekdays = setOf(weekday),
        ),
    )

    private fun monthlyRuleTriggerAtMillis(
        parsed: ParsedReminder,
        rule: RepeatRule,
    ): Long? {
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        val monthDays = rule.monthDays.sorted().takeIf { it.isNotEmpty() } ?: return null
        val base = nowMillis()
        return (0..12).asSequence()
            .flatMap { monthOffset ->
                val monthCalendar = calendarFactory().apply {
                    // Moving to day 1 before adding months avoids month-end clamping. For example,
                    // Jan 31 plus one month would otherwise land on a day in February rather than
                    // the first of it.
                    timeInMillis = base
                    set(java.util.Calendar.DAY_OF_MONTH, 1)
                    add(java.util.Calendar.MONTH, monthOffset)
                }
                // The intended month is recorded here so that days that overflow can be detected
                // after setting the day.
                val targetMonth = monthCalendar.get(java.util.Calendar.MONTH)
                monthDays.asSequence().mapNotNull { day ->
                    val calendar = (monthCalendar.clone() as java.util.Calendar).apply {
                        set(java.util.Calendar.DAY_OF_MONTH, day)
                        setTimeOfDay(hour, minute)
                    }
                    // Days that roll over into the next month are skipped.
                    if (calendar.get(java.util.Calendar.MONTH) != targetMonth || calendar.timeInMillis <= base) {
                        null
                    } else {
                        calendar.timeInMillis
                    }
                }
            }
            .minOrNull()
    }

    private fun yearlyRuleTriggerAtMillis(
        parsed: ParsedReminder,
        rule: RepeatRule,
    ): Long? {
        val hour = parsed.hour ?: return null
        val minute = parsed.minute ?: 0
        // A yearly rule needs both months and days; if either is missing, there is no time.
        val months = rule.months.sorted().takeIf { it.isNotEmpty() } ?: return null
        val monthDays = rule.monthDays.sorted().takeIf { it.isNotEmpty() } ?: return null
        val base = nowMillis()
        // Eleven years are scanned, so a date that only occurs in some years, such as Feb 29, can
        // still be found within the range.
        return (0..10).asSequence()
            .flatMap { yearOffset ->
                months.asSequence().flatMap { month ->
                    monthDays.asSequence().mapNotNull { day ->
                        calendarFactory().apply {
                            timeInMillis = base
                            add(java.util.Calendar.YEAR, yearOffset)
                            set(java.util.Calendar.MONTH, month - 1)
                            set(java.util.Calendar.DAY_OF_MONTH, day)
                            setTimeOfDay(hour, minute)
                        }.takeIf { calendar ->
                            calendar.get(java.util.Calendar.MONTH) == month - 1 && calendar.timeInMillis > base
                        }?.timeInMillis
                    }
                }
            }
            .minOrNull()
    }

    // The caller has already checked that month and dayOfMonth are non-null, so both sets hold
    // exactly one value here.
    private fun yearlyTriggerAtMillis(parsed: ParsedReminder): Long? = yearlyRuleTriggerAtMillis(
        parsed,
        RepeatRule(
            frequency = com.prironia.app.core.time.RepeatFrequency.YEARLY,
            months = setOfNotNull(parsed.month),
            monthDays = setOfNotNull(parsed.dayOfMonth),
        ),
    )

    // This sets the time to hour:minute with seconds and milliseconds zeroed, so computed triggers
    // fall exactly on the minute.
    private fun java.util.Calendar.setTimeOfDay(hour: Int, minute: Int) {
        set(java.util.Calendar.HOUR_OF_DAY, hour)
        set(java.util.Calendar.MINUTE, minute)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }

    // Domain weekdays run from 1 = Monday to 7 = Sunday.
    private fun java.util.Calendar.toDomainWeekday(): Int =
        when (get(java.util.Calendar.DAY_OF_WEEK)) {
            // The Calendar constants here are Sunday-first; this mapping converts them to the
            // domain's Monday-first numbering that the rule's weekdays use.
            java.util.Calendar.MONDAY -> 1
            java.util.Calendar.TUESDAY -> 2
            java.util.Calendar.WEDNESDAY -> 3
            java.util.Calendar.THURSDAY -> 4
            java.util.Calendar.FRIDAY -> 5
            java.util.Calendar.SATURDAY -> 6
            java.util.Calendar.SUNDAY -> 7
            else -> 1
        }

    companion object {
        /**
         * This text is fed through onTextChanged by useExample, so it follows the same parse and
         * correction path as typed text.
         */
        const val DEFAULT_EXAMPLE_TEXT = "5分钟后提醒我关火"
    }
}
