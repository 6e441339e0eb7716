package com.prironia.app.ui.all

/**
 * Callback that does nothing when invoked. It fits any parameter typed () -> Unit.
 */
internal class AllRemindersNoOp1 : () -> Unit { override fun invoke() {} }
