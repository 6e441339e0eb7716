/*
 * Indexed lazy-list item body that renders ReminderRow for items[index], forwarding the whole item
 * to the tap callback and leaving the two id-taking swipe callbacks unchanged.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The index must fall within items; otherwise the lookup throws.
 */
internal class AllRemindersItemContent(
    private val items: List<AllReminderUiItem>,
    private val spec: AllRemindersScreenSpec,
    private val onReminderTap: (AllReminderUiItem) -> Unit,
    private val onSwipeLeft: (Long) -> Unit,
    private val onSwipeRight: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) = ReminderRow(items[index], spec, onReminderTap, onSwipeLeft, onSwipeRight) }
