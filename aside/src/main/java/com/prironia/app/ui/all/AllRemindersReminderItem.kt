/*
 * Lazy-list item body that renders ReminderIntentPanel for the captured intent, passing both swipe
 * callbacks through unchanged and ignoring the scope.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AllRemindersReminderItem(
    private val intent: AllReminderIntent,
    private val onSwipeLeft: (Long) -> Unit,
    private val onSwipeRight: (Long) -> Unit,
) : @Composable LazyItemScope.() -> Unit { @Composable override fun invoke(scope: LazyItemScope) = ReminderIntentPanel(intent, onSwipeLeft, onSwipeRight) }
