package com.prironia.app.ui.all

/**
 * No-op callback that behaves the same as AllRemindersNoOp1.
 */
internal class AllRemindersNoOp3 : () -> Unit { override fun invoke() {} }
