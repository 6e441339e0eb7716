/*
 * Receives each emitted list of occurrence rows, converts every row with the repository's
 * toRepositoryItem, and forwards the mapped list downstream in the same order.
 */
package com.prironia.app.data

import com.prironia.app.data.local.ReminderOccurrenceRecord

import kotlinx.coroutines.flow.FlowCollector

class ObserveTodayCollector<T>(
    private val collector: FlowCollector<List<ReminderRepositoryItem>>,
    private val repository: ReminderRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(
            (value as List<ReminderOccurrenceRecord>).map { row ->
                repository.toRepositoryItem(row)
            },
        )
    }
}
