/*
 * Holds a profile validation outcome plus an optional explanatory message.
 */
package com.prironia.app.nativeops

data class NativeProfileValidationResult(
    val ok: Boolean,
    val message: String = ""
)
