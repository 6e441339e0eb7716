package com.prironia.app.alert

/**
 * Pre-due escalation stages, mildest first. Alarm request codes are made from the ordinal, so the
 * order stays as it is.
 */
enum class ReminderEscalationStage {
    BANNER,
    SMALL_WINDOW,
    VIBRATION,
    SOUND,
    SPEECH,
}
