/*
 * Lazy-list item body that draws FilterRow from the captured state, passing its selectedFilter
 * separately along with the whole state, the spec and the selection callback.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The state is fixed at construction, so showing a newer state needs a new instance.
 */
internal class AllRemindersFilterRowItem(
    private val uiState: AllRemindersUiState,
    private val spec: AllRemindersScreenSpec,
    private val onFilterSelected: (AllReminderFilter) -> Unit,
) : @Composable LazyItemScope.() -> Unit { @Composable override fun invoke(scope: LazyItemScope) = FilterRow(uiState, uiState.selectedFilter, spec, onFilterSelected) }
