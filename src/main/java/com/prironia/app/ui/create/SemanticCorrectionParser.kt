/*
 * Suspending single-method contract: takes text plus a local parse and returns a ParsedReminder or
 * null.
 */
package com.prironia.app.ui.create

import com.prironia.app.core.model.ParsedReminder

fun interface SemanticCorrectionParser {
    suspend fun parse(text: String, localParsed: ParsedReminder): ParsedReminder?
}
