package com.prironia.app.ui.all

/**
 * No-op callback that behaves the same as AllRemindersEncourageNoOp.
 */
internal class AllRemindersIntentConsumedNoOp : () -> Unit { override fun invoke() {} }
