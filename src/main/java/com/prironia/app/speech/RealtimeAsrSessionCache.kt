package com.prironia.app.speech

class RealtimeAsrSessionCache(
    private val minRemainingSeconds: Long = 30L
) {
    /**
     * Keyed by endpoint URL and only touched inside synchronized methods.
     */
    private val sessions = mutableMapOf<String, RealtimeAsrSession>()

    // Keeps the cached session if it stays valid for more than minRemainingSeconds, otherwise loads a new one.
    @Synchronized
    fun prewarm(
        endpoint: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
        loader: () -> RealtimeAsrSession
    ) {
        val cached = sessions[endpoint]
        // With the default 30, a session expiring exactly at now+30 counts as stale and is
        // reloaded.
        if (cached != null && cached.expiresAt - nowEpochSeconds > minRemainingSeconds) return
        // The loader runs while the lock is held, so concurrent callers wait for this load.
        sessions[endpoint] = loader()
    }

    // A cached session is handed out at most once; stale or missing ones are replaced by a fresh load.
    @Synchronized
    fun takeOrCreate(
        endpoint: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
        loader: () -> RealtimeAsrSession
    ): RealtimeAsrSession {
        // Removed before the check, so a stale entry is also discarded.
        val cached = sessions.remove(endpoint)
        if (cached != null && cached.expiresAt - nowEpochSeconds > minRemainingSeconds) return cached
        return loader()
    }
}
