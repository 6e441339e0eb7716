/*
 * Holds a realtime recognition WebSocket address and its expiry in epoch seconds.
 */
package com.prironia.app.speech

data class RealtimeAsrSession(
    val websocketUrl: String,
    val expiresAt: Long
)
