/*
 * Outcome of a feedback submission: success flag plus a message.
 */
package com.prironia.app.nativeops

data class NativeFeedbackSubmitResult(val ok: Boolean, val message: String)
