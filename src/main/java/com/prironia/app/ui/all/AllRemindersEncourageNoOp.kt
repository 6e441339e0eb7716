/*
 * Parameterless callback whose invocation has no effect.
 */
package com.prironia.app.ui.all

internal class AllRemindersEncourageNoOp : () -> Unit { override fun invoke() {} }
