/*
 * Turns a per-item content-type function into a lookup by position in items; an index outside the
 * list throws.
 */
package com.prironia.app.ui.all

internal class AllRemindersContentTypeAt(
    private val contentType: (AllReminderUiItem) -> Any?,
    private val items: List<AllReminderUiItem>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
