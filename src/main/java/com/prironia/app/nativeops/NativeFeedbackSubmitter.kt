/*
 * Contract for sending feedback under an auth token; may throw IOException.
 */
package com.prironia.app.nativeops

import java.io.IOException

interface NativeFeedbackSubmitter {
    @Throws(IOException::class)
    fun submit(token: String, payload: NativeFeedbackPayload): NativeFeedbackSubmitResult
}
