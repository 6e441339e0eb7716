/*
 * Wraps a flow of occurrence-row lists so that collecting it collects the source through an
 * ObserveAllCollector, which turns each emitted list into repository items before passing it on.
 */
package com.prironia.app.data

import com.prironia.app.data.local.ReminderOccurrenceRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAllFlow(
    private val source: Flow<List<ReminderOccurrenceRecord>>,
    private val repository: ReminderRepository,
) : Flow<List<ReminderRepositoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<ReminderRepositoryItem>>) {
        source.collect(ObserveAllCollector<List<ReminderOccurrenceRecord>>(
            collector = collector,
            repository = repository,
        ))
    }
}
