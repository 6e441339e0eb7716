/*
 * Index-based key lookup that applies the key function to items[i].
 */
package com.prironia.app.ui.all

internal class AllRemindersKeyAt(
    private val key: (AllReminderUiItem) -> Any,
    private val items: List<AllReminderUiItem>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
