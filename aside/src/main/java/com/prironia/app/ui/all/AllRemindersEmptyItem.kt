/*
 * Lazy-list item body that ignores its scope receiver and renders EmptyState with the screen spec.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AllRemindersEmptyItem(private val spec: AllRemindersScreenSpec) : @Composable LazyItemScope.() -> Unit { @Composable override fun invoke(scope: LazyItemScope) = EmptyState(spec) }
