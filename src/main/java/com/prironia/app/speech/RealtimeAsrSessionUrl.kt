/*
 * Derives the realtime session endpoint from the batch proxy URL.
 */
package com.prironia.app.speech

object RealtimeAsrSessionUrl {
    fun fromBatchProxy(batchProxyUrl: String): String {
        val batch = batchProxyUrl.trim().substringBefore('?').trimEnd('/')
        return if (batch.endsWith("/recognize")) {
            batch.removeSuffix("/recognize") + "/realtime/session"
        } else {
            "$batch/realtime/session"
        }
    }
}
