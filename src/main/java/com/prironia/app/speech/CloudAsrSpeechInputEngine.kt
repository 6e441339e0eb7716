/*
 * Adapts a synchronous recognizer callback to the listener protocol. start reports onReady, calls
 * recognizeLatestRecording on the calling thread, and ends with onFinal for non-blank text or with
 * onError.
 */
package com.prironia.app.speech

/**
 * 在线语音识别引擎：未配置时不可用，识别结果由 recognizeLatestRecording 提供。
 */
class CloudAsrSpeechInputEngine(
    private val configured: () -> Boolean,
    private val recognizeLatestRecording: (() -> String)? = null
) : SpeechInputEngine {
    override val kind: SpeechEngineKind = SpeechEngineKind.CLOUD_ASR

    override fun isAvailable(): Boolean = configured()

    override fun start(listener: SpeechInputListener) {
        if (!isAvailable()) {
            listener.onError("在线语音识别未配置，请改用系统识别或文字输入")
            return
        }
        listener.onReady()
        // A missing recognizer, or a result that trims to blank, takes the onError branch.
        val transcript = recognizeLatestRecording?.invoke()?.trim().orEmpty()
        if (transcript.isBlank()) {
            listener.onError("在线语音识别没有返回结果，请直接输入")
        } else {
            listener.onFinal(transcript)
        }
    }

    override fun stop() = Unit

    override fun release() = Unit
}
