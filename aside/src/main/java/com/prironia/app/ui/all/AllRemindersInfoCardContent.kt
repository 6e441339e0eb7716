/*
 * Lazy-list item body that shows an InfoCard whose content is the loading text built from the same
 * spec.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AllRemindersInfoCardContent(private val spec: AllRemindersScreenSpec) : @Composable LazyItemScope.() -> Unit { @Composable override fun invoke(scope: LazyItemScope) = InfoCard(AllRemindersLoadingText(spec)) }
