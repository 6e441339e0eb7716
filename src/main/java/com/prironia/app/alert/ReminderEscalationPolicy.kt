package com.prironia.app.alert

/**
 * One pre-due step: [offsetFromDueMillis] is negative, counted back from the due time.
 */
data class ReminderEscalationStep(
    val stage: ReminderEscalationStage,
    val offsetFromDueMillis: Long,
)

object ReminderEscalationPolicy {
    /**
     * A banner ten minutes ahead, then the small window, vibration, sound and speech in the last
     * two minutes, one stage every 30 s (AlertBehavior.escalationIntervalMillis).
     */
    fun scheduledSteps(): List<ReminderEscalationStep> = listOf(
        ReminderEscalationStep(ReminderEscalationStage.BANNER, -600_000L),
        ReminderEscalationStep(ReminderEscalationStage.SMALL_WINDOW, -120_000L),
        ReminderEscalationStep(ReminderEscalationStage.VIBRATION, -90_000L),
        ReminderEscalationStep(ReminderEscalationStage.SOUND, -60_000L),
        ReminderEscalationStep(ReminderEscalationStage.SPEECH, -30_000L),
    )
}
