/*
 * Runs one speech session across several engines. It picks an engine from the current capabilities
 * through SpeechEngineRouter and falls back to another engine when the active one fails. Each
 * start() bumps sessionId, and every engine gets a listener bound to that id, so callbacks from an
 * earlier session, or after release, are dropped. failedEngines collects the kinds that failed in
 * the current session, which keeps them out of reselection until the next start. stopRequested
 * decides whether an error after stop() ends the session or triggers fallback.
 */
package com.prironia.app.speech

import android.util.Log

class NativeSpeechInputCoordinator(
    private val mode: SpeechRecognitionMode = SpeechRecognitionMode.LOCAL_FIRST_AUTO,
    private val enginePriorityOrder: List<SpeechEngineKind>? = null,
    engines: List<SpeechInputEngine>,
    private val listener: SpeechInputListener
) {
    /**
     * associateBy keeps the last engine when two engines share a kind.
     */
    private val enginesByKind: Map<SpeechEngineKind, SpeechInputEngine> = engines.associateBy { it.kind }
    /**
     * Cleared on each start. A kind added here reads as unavailable in currentCapabilities.
     */
    private val failedEngines = linkedSetOf<SpeechEngineKind>()
    private var activeEngine: SpeechInputEngine? = null
    /**
     * Incremented by start and release. A listener carrying an older id is ignored.
     */
    private var sessionId: Long = 0
    private var acceptingCallbacks = false
    private var stopRequested = false

    @Synchronized
    fun start() {
        sessionId += 1
        acceptingCallbacks = true
        stopRequested = false
        failedEngines.clear()
        startBestAvailable(sessionId)
    }

    @Synchronized
    fun stop() {
        // With no active engine, stop ends the session at once and reports onStopped itself.
        val engine = activeEngine
        if (engine == null) {
            acceptingCallbacks = false
            stopRequested = false
            listener.onStopped()
            return
        }
        // The engine's later onFinal, onStopped or onError, routed through the delegating
        // listener, closes the session.
        stopRequested = true
        try {
            engine.stop()
        } catch (throwable: Throwable) {
            handleEngineFailure(
                throwable.message?.takeIf { it.isNotBlank() } ?: "语音识别停止失败，请直接输入",
                sessionId
            )
        }
    }

    @Synchronized
    fun release() {
        // Bumping the id invalidates every listener handed out earlier, so late engine callbacks
        // after release are ignored.
        sessionId += 1
        acceptingCallbacks = false
        stopRequested = false
        activeEngine = null
        enginesByKind.values.forEach { it.release() }
    }

    @Synchronized
    private fun startBestAvailable(expectedSessionId: Long) {
        // handleEngineFailure calls back into this method, so a session closed in the meantime
        // ends the chain here.
        if (!isCurrentSession(expectedSessionId)) return
        val decision = selectCurrentEngine()
        // A decision naming a kind with no registered engine is handled the same as no engine at
        // all.
        val engine = decision.engine?.let(enginesByKind::get)
        if (engine == null) {
            logWarning("No speech engine available. disclosure=${decision.disclosure}")
            acceptingCallbacks = false
            stopRequested = false
            listener.onError(decision.disclosure)
            return
        }
        // This is assigned before start because an engine may call back synchronously inside
        // start, as CloudAsrSpeechInputEngine does. Those callbacks need to see it.
        activeEngine = engine
        try {
            logInfo("Starting speech engine kind=${engine.kind} network=${decision.requiresNetwork}")
            engine.start(delegatingListenerFor(expectedSessionId))
        } catch (throwable: Throwable) {
            // A throwing start is handled like an engine onError, with the decision's disclosure
            // used as the message when the exception has none.
            handleEngineFailure(
                throwable.message?.takeIf { it.isNotBlank() } ?: decision.disclosure,
                expectedSessionId
            )
        }
    }

    /**
     * Each flag means the kind is registered, has not failed this session, and reports itself
     * available.
     */
    private fun currentCapabilities(): SpeechEngineCapabilities = SpeechEngineCapabilities(
        systemOnDeviceAvailable = isCandidateAvailable(SpeechEngineKind.SYSTEM_ON_DEVICE),
        systemSpeechAvailable = isCandidateAvailable(SpeechEngineKind.SYSTEM_SPEECH),
        sherpaOfflineReady = isCandidateAvailable(SpeechEngineKind.SHERPA_OFFLINE),
        voskOfflineReady = isCandidateAvailable(SpeechEngineKind.VOSK_OFFLINE),
        cloudAsrConfigured = isCandidateAvailable(SpeechEngineKind.CLOUD_ASR)
    )

    private fun isCandidateAvailable(kind: SpeechEngineKind): Boolean {
        if (kind in failedEngines) return false
        val engine = enginesByKind[kind] ?: return false
        return engine.isAvailable()
    }

    /** 只把当前会话的引擎回调转发给外部监听器。 */
    private fun delegatingListenerFor(expectedSessionId: Long): SpeechInputListener =
        object : SpeechInputListener {
            override fun onReady() {
                if (!isCurrentSession(expectedSessionId)) return
                listener.onReady()
            }

            override fun onPartial(text: String) {
                if (!isCurrentSession(expectedSessionId)) return
                listener.onPartial(text)
            }

            override fun onLevel(level: Int) {
                if (!isCurrentSession(expectedSessionId)) return
                listener.onLevel(level)
            }

            override fun onStatus(message: String) {
                if (!isCurrentSession(expectedSessionId)) return
                listener.onStatus(message)
            }

            override fun onFinal(text: String) {
                if (!isCurrentSession(expectedSessionId)) return
                // State is cleared before engine.stop, so any onStopped or onError that the stop
                // triggers finds activeEngine null or the session closed, and is dropped.
                val engine = activeEngine
                activeEngine = null
                acceptingCallbacks = false
                stopRequested = false
                // An engine that ends an utterance mid-recording (Vosk) is still capturing.
                runCatching { engine?.stop() }
                listener.onFinal(text)
            }

            override fun onError(message: String) {
                // No session check is made here because handleEngineFailure performs it.
                handleEngineFailure(message, expectedSessionId)
            }

            override fun onStopped() {
                // After onFinal or a failure has already cleared activeEngine, a trailing
                // onStopped is not reported a second time.
                if (!isCurrentSession(expectedSessionId) || activeEngine == null) return
                activeEngine = null
                acceptingCallbacks = false
                stopRequested = false
                listener.onStopped()
            }
        }

    @Synchronized
    private fun handleEngineFailure(message: String, expectedSessionId: Long) {
        if (!isCurrentSession(expectedSessionId)) return
        val failedEngine = activeEngine
        val wasStopRequested = stopRequested
        // After a user stop, a non-cloud failure ends the session with the error. A CLOUD_ASR
        // failure still falls back, and the user is told to speak again.
        if (wasStopRequested && failedEngine?.kind != SpeechEngineKind.CLOUD_ASR) {
            activeEngine = null
            acceptingCallbacks = false
            stopRequested = false
            listener.onError(message.ifBlank { "没有听清，可再说一次或直接输入" })
            return
        }
        if (failedEngine != null) {
            logWarning("Speech engine failed kind=${failedEngine.kind} message=${message.ifBlank { "blank" }}")
            // The kind is marked failed before selectCurrentEngine runs, so the next decision
            // excludes it.
            failedEngines.add(failedEngine.kind)
            activeEngine = null
            // When stop was requested, the engine is already stopping and is not stopped again.
            if (!wasStopRequested) {
                runCatching { failedEngine.stop() }
            }
        }
        // failedEngine.stop() can re-enter through its listener, so the session is checked again.
        if (!isCurrentSession(expectedSessionId)) return
        val nextDecision = selectCurrentEngine()
        val nextEngine = nextDecision.engine
        if (nextEngine != null) {
            stopRequested = false
            if (wasStopRequested && failedEngine?.kind == SpeechEngineKind.CLOUD_ASR) {
                listener.onStatus("在线识别失败，已切换到${engineDisplayName(nextEngine)}，请再说一遍")
            }
            // Reselection happens inside startBestAvailable rather than reusing nextDecision. Both
            // read the same capabilities unless an engine's availability changes in between.
            startBestAvailable(expectedSessionId)
            return
        }
        acceptingCallbacks = false
        stopRequested = false
        listener.onError(message.ifBlank { "语音识别失败，请直接输入" })
    }

    private fun selectCurrentEngine(): SpeechEngineDecision {
        val capabilities = currentCapabilities()
        // An explicit priority order wins only when it yields an engine. Otherwise the mode-based
        // selection decides.
        enginePriorityOrder?.let { priorityOrder ->
            SpeechEngineRouter.selectEngine(priorityOrder, capabilities).takeIf { it.engine != null }?.let { decision ->
                return decision
            }
        }
        return SpeechEngineRouter.selectEngine(mode, capabilities)
    }

    private fun isCurrentSession(expectedSessionId: Long): Boolean =
        acceptingCallbacks && sessionId == expectedSessionId

    private companion object {
        private const val TAG = "PrironiaSpeechCoordinator"

        /**
         * SYSTEM_ON_DEVICE and SYSTEM_SPEECH share one display name.
         */
        private fun engineDisplayName(kind: SpeechEngineKind): String = when (kind) {
            SpeechEngineKind.SYSTEM_ON_DEVICE -> "系统识别"
            SpeechEngineKind.SYSTEM_SPEECH -> "系统识别"
            SpeechEngineKind.VOSK_OFFLINE -> "本地 Vosk"
            SpeechEngineKind.SHERPA_OFFLINE -> "离线识别"
            SpeechEngineKind.CLOUD_ASR -> "在线 API"
        }

        /**
         * runCatching swallows any Throwable from Log, so logging cannot interrupt recognition.
         */
        private fun logInfo(message: String) {
            runCatching { Log.i(TAG, message) }
        }

        private fun logWarning(message: String) {
            runCatching { Log.w(TAG, message) }
        }
    }
}
