/*
 * Callback that takes an id and does nothing with it.
 */
package com.prironia.app.ui.all

internal class AllRemindersEditNoOp : (Long) -> Unit { override fun invoke(id: Long) {} }
