package com.prironia.app.data

import com.prironia.app.core.time.RepeatFrequency
import com.prironia.app.core.time.RepeatRule

/**
 * Converts a repeat rule to a single line of text so it can be stored, and reads it back.
 * Values that are not in the known format are not decoded.
 */
object RepeatRuleCodec {
    /**
     * Decode clamps occurrenceCount to 1..10, so an encoded 15 reads back as 10.
     */
    fun encode(rule: RepeatRule): String = listOf(
        "v=1",
        "frequency=${rule.frequency.name}",
        "interval=${rule.interval}",
        "weekdays=${rule.weekdays.joinToString(",")}",
        "monthDays=${rule.monthDays.joinToString(",")}",
        "months=${rule.months.joinToString(",")}",
        "occurrenceCount=${rule.occurrenceCount.coerceAtLeast(1)}"
    ).joinToString(";")

    /** Returns null unless the saved value is version 1 of this format with a known frequency. */
    fun decode(value: String): RepeatRule? {
        // Each entry is split at its first "=", so a value may itself contain "="; entries with no
        // key are dropped, and a repeated key keeps its last value.
        val values = value.split(";").mapNotNull {
            val index = it.indexOf("=")
            if (index > 0) it.substring(0, index) to it.substring(index + 1) else null
        }.toMap()
        // Only version 1 of the format is accepted.
        if (values["v"] != "1") return null
        // An unknown frequency name yields null instead of throwing.
        val frequency = values["frequency"]?.let { runCatching { RepeatFrequency.valueOf(it) }.getOrNull() } ?: return null
        return RepeatRule(
            frequency = frequency,
            interval = values["interval"]?.toIntOrNull() ?: 1,
            weekdays = values["weekdays"].ints(),
            monthDays = values["monthDays"].ints(),
            months = values["months"].ints(),
            occurrenceCount = values["occurrenceCount"]?.toIntOrNull()?.coerceIn(1, RepeatRule.MAX_OCCURRENCE_COUNT) ?: RepeatRule.DEFAULT_OCCURRENCE_COUNT
        )
    }

    private fun String?.ints(): Set<Int> = this?.takeIf { it.isNotBlank() }?.split(",")?.mapNotNull(String::toIntOrNull)?.toSet().orEmpty()
}
