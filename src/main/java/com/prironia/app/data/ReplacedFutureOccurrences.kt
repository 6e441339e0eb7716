package com.prironia.app.data

import com.prironia.app.core.model.ReminderOccurrence

// Result of replacing future occurrences: the ids of the canceled occurrences and the newly created ones.
data class ReplacedFutureOccurrences(
    val canceledOccurrenceIds: List<Long>,
    val createdOccurrences: List<ReminderOccurrence>
)
