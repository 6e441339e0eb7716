/*
 * Chooses a speech engine by walking an ordered candidate list and taking the first kind whose
 * capability flag is set. The list is either fixed per recognition mode or comes from a user
 * priority order. The returned decision names the engine, whether it needs the network, and a
 * user-facing disclosure string. When no candidate is available, the decision carries no engine
 * and tells the user to type instead. The object holds no state, so each call depends only on its
 * arguments.
 */
package com.prironia.app.speech

object SpeechEngineRouter {
    fun selectEngine(mode: SpeechRecognitionMode, capabilities: SpeechEngineCapabilities): SpeechEngineDecision {
        return when (mode) {
            // This mode never reaches SYSTEM_SPEECH or CLOUD_ASR, so its decision never has
            // requiresNetwork set.
            SpeechRecognitionMode.OFFLINE_ONLY -> firstAvailable(
                capabilities,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE
            )

            // All three on-device engines come before SYSTEM_SPEECH, and CLOUD_ASR is never a
            // candidate in this mode.
            SpeechRecognitionMode.PRIVACY_FIRST -> firstAvailable(
                capabilities,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE,
                SpeechEngineKind.SYSTEM_SPEECH
            )

            // Cloud recognition is tried first, and offline engines are used only when neither
            // cloud nor system speech is available.
            SpeechRecognitionMode.ACCURACY_FIRST -> firstAvailable(
                capabilities,
                SpeechEngineKind.CLOUD_ASR,
                SpeechEngineKind.SYSTEM_SPEECH,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE
            )

            // This order is identical to AUTO_SYSTEM_API_VOSK's, so both modes give the same
            // decision for the same capabilities.
            SpeechRecognitionMode.LOCAL_FIRST_AUTO -> firstAvailable(
                capabilities,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SYSTEM_SPEECH,
                SpeechEngineKind.CLOUD_ASR,
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE
            )

            // Vosk is only tried after the system and cloud engines.
            SpeechRecognitionMode.AUTO_SYSTEM_API_VOSK -> firstAvailable(
                capabilities,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SYSTEM_SPEECH,
                SpeechEngineKind.CLOUD_ASR,
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE
            )

            // Same candidate order as ACCURACY_FIRST.
            SpeechRecognitionMode.API_FIRST -> firstAvailable(
                capabilities,
                SpeechEngineKind.CLOUD_ASR,
                SpeechEngineKind.SYSTEM_SPEECH,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE
            )

            // If neither system flag is set, this mode returns the no-engine decision even when
            // Sherpa or Vosk is ready.
            SpeechRecognitionMode.SYSTEM_ONLY -> firstAvailable(
                capabilities,
                SpeechEngineKind.SYSTEM_ON_DEVICE,
                SpeechEngineKind.SYSTEM_SPEECH
            )

            // Only the Vosk flag matters here; every other capability is ignored.
            SpeechRecognitionMode.VOSK_ONLY -> firstAvailable(
                capabilities,
                SpeechEngineKind.VOSK_OFFLINE
            )
        }
    }

    /**
     * Duplicates are removed before the list is cut to three, so [CLOUD_ASR, CLOUD_ASR,
     * VOSK_OFFLINE, SHERPA_OFFLINE] becomes [CLOUD_ASR, VOSK_OFFLINE, SHERPA_OFFLINE]. An empty
     * list gives the no-engine decision.
     */
    fun selectEngine(priorityOrder: List<SpeechEngineKind>, capabilities: SpeechEngineCapabilities): SpeechEngineDecision {
        return firstAvailable(capabilities, *priorityOrder.distinct().take(3).toTypedArray())
    }

    /**
     * Candidate order is the priority: the first available kind wins and later ones are never
     * checked.
     */
    private fun firstAvailable(capabilities: SpeechEngineCapabilities, vararg candidates: SpeechEngineKind): SpeechEngineDecision {
        candidates.firstOrNull { isAvailable(capabilities, it) }?.let { return decision(it) }
        // When nothing is available, engine is null, requiresNetwork is false, and the disclosure
        // points the user to text input.
        return SpeechEngineDecision(
            engine = null,
            requiresNetwork = false,
            disclosure = "没有可用语音识别引擎，请改用文字输入。"
        )
    }

    /**
     * The exhaustive when means a new engine kind will not compile until it is mapped to a
     * capability flag here and in decision.
     */
    private fun isAvailable(capabilities: SpeechEngineCapabilities, engine: SpeechEngineKind): Boolean {
        return when (engine) {
            SpeechEngineKind.SYSTEM_ON_DEVICE -> capabilities.systemOnDeviceAvailable
            SpeechEngineKind.SYSTEM_SPEECH -> capabilities.systemSpeechAvailable
            SpeechEngineKind.SHERPA_OFFLINE -> capabilities.sherpaOfflineReady
            SpeechEngineKind.VOSK_OFFLINE -> capabilities.voskOfflineReady
            SpeechEngineKind.CLOUD_ASR -> capabilities.cloudAsrConfigured
        }
    }

    /**
     * requiresNetwork is true only for CLOUD_ASR and SYSTEM_SPEECH. SHERPA_OFFLINE and
     * VOSK_OFFLINE share one disclosure saying speech is not uploaded.
     */
    private fun decision(kind: SpeechEngineKind): SpeechEngineDecision {
        return SpeechEngineDecision(
            engine = kind,
            requiresNetwork = kind == SpeechEngineKind.CLOUD_ASR || kind == SpeechEngineKind.SYSTEM_SPEECH,
            disclosure = when (kind) {
                SpeechEngineKind.SYSTEM_ON_DEVICE -> "使用系统端侧识别，语音留在设备上处理。"
                SpeechEngineKind.SYSTEM_SPEECH -> "使用手机系统识别服务，是否联网取决于系统实现。"
                SpeechEngineKind.SHERPA_OFFLINE,
                SpeechEngineKind.VOSK_OFFLINE -> "本地离线识别优先，不上传语音。"
                SpeechEngineKind.CLOUD_ASR -> "通过后台在线识别提升准确率，语音会发送到提个醒服务器处理。"
            }
        )
    }
}
