/*
 * Warms the realtime session cache on a background thread, taking the session URL from build
 * settings and skipping the work unless it is an http address.
 */
package com.prironia.app.speech

import android.util.Log
import com.prironia.app.BuildConfig

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object RealtimeAsrSessionPrewarmer {
    /**
     * One daemon thread runs prewarms in order and does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PrironiaRealtimeAsrPrewarm").apply { isDaemon = true }
    }

    fun prewarm() {
        val sessionUrl = BuildConfig.PRIRONIA_ASR_REALTIME_SESSION_URL.trim().ifBlank {
            RealtimeAsrSessionUrl.fromBatchProxy(BuildConfig.PRIRONIA_ASR_PROXY_URL)
        }
        if (sessionUrl.startsWith("http")) {
            RealtimeAsrSessionClient(sessionUrl).prewarm()
        }
    }

    fun prewarmAsync() {
        executor.execute {
            // Failures are only logged, so create later requests a session itself.
            runCatching { prewarm() }
                .onFailure { Log.w("AndroidRealtimeAsr", "Realtime session prewarm failed: ${it.message}") }
        }
    }
}
