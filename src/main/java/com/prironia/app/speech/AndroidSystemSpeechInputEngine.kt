/*
 * Wraps android.speech.SpeechRecognizer as a SpeechInputEngine. start builds a new recognizer each
 * session, attaches a RecognitionListener that turns system callbacks into SpeechInputListener
 * calls, and asks for zh-CN free-form recognition with partial results. Every public entry point
 * runs its body through onMain, so recognizer, activeListener and listening change on the main
 * thread. A session ends when the recognizer calls onResults or onError, or when release is
 * called. stop only asks the recognizer to finish and leaves listening for those callbacks to
 * clear.
 */
package com.prironia.app.speech

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Recognizes through android.speech.SpeechRecognizer: the on-device Chinese pack where the system
 * has one, otherwise the system recognition service. The recognizer is created and driven on the
 * main thread, so its callbacks arrive there too.
 */
class AndroidSystemSpeechInputEngine(
    context: Context,
    private val preferOffline: Boolean,
) : SpeechInputEngine {
    /**
     * The engine keeps the application context, not the one passed in, and uses it for every
     * recognizer it creates.
     */
    private val appContext = context.applicationContext
    /**
     * Used only by onMain to post blocks that were called from other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The current session's recognizer. Each start replaces it, and destroyRecognizer nulls it.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Read only by stop when nothing is listening. The recognition callbacks use the listener
     * captured in recognitionListener, not this field.
     */
    private var activeListener: SpeechInputListener? = null

    /**
     * True from just before startListening until onError, onResults, a failed start or release.
     * start checks it to refuse a second concurrent session.
     */
    @Volatile
    private var listening = false

    override val kind: SpeechEngineKind = SpeechEngineKind.SYSTEM_ON_DEVICE

    /**
     * True when either kind of recognizer exists, matching the two branches start chooses between.
     */
    override fun isAvailable(): Boolean =
        isOnDeviceAvailable() || SpeechRecognizer.isRecognitionAvailable(appContext)

    /**
     * A start during a live session is ignored. Otherwise any recognizer left from an earlier
     * session is destroyed before the new one is made.
     */
    override fun start(listener: SpeechInputListener) = onMain {
        if (listening) return@onMain
        destroyRecognizer()
        activeListener = listener
        try {
            // The on-device recognizer is used only when preferOffline is set and the system
            // reports an on-device pack. In every other case the system service is used, and
            // EXTRA_PREFER_OFFLINE still passes preferOffline to it.
            val created = if (preferOffline && isOnDeviceAvailable()) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext)
            } else {
                SpeechRecognizer.createSpeechRecognizer(appContext)
            }
            recognizer = created
            created.setRecognitionListener(recognitionListener(listener))
            // Set before startListening so the catch below can reset it if the call throws.
            listening = true
            created.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline)
            )
        } catch (error: Throwable) {
            // A throw from creation or startListening reports its message, or the fixed fallback
            // text when the message is null or blank.
            listening = false
            listener.onError(error.message?.takeIf { it.isNotBlank() } ?: "系统语音服务启动失败，请直接输入")
        }
    }

    /**
     * This never clears listening itself; the recognizer's later onResults or onError does.
     */
    override fun stop() = onMain {
        // With nothing listening, the caller still gets onStopped so its UI can settle.
        if (!listening) {
            activeListener?.onStopped()
            return@onMain
        }
        // The recognizer then delivers its results or an error for what was spoken.
        recognizer?.stopListening()
    }

    /**
     * Clears state without calling the listener, so the caller gets no onStopped or onError from a
     * release.
     */
    override fun release() = onMain {
        listening = false
        activeListener = null
        destroyRecognizer()
    }

    /**
     * Bound to the listener passed to that start call. Level mapping: -2 dB gives 0, 4 dB gives
     * 50, 10 dB gives 100, and 13 dB gives 125, which is clamped to 100.
     */
    private fun recognitionListener(listener: SpeechInputListener) = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = listener.onReady()

        override fun onBeginningOfSpeech() = Unit

        // The system reports roughly -2..10 dB.
        override fun onRmsChanged(rmsdB: Float) = listener.onLevel(((rmsdB + 2f) / 12f * 100f).toInt().coerceIn(0, 100))

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() = listener.onStatus("录音已结束，正在整理文字")

        // The numeric error code becomes user text through messageFor.
        override fun onError(error: Int) {
            listening = false
            listener.onError(messageFor(error))
        }

        // A missing or blank top hypothesis is reported as a not-heard error, never as an empty
        // final result.
        override fun onResults(results: Bundle?) {
            listening = false
            val text = firstHypothesis(results)
            if (text.isBlank()) listener.onError("没有听清，可再说一次或直接输入") else listener.onFinal(text)
        }

        // Partial results leave listening unchanged, and blank ones are dropped.
        override fun onPartialResults(partialResults: Bundle?) {
            val text = firstHypothesis(partialResults)
            if (text.isNotBlank()) listener.onPartial(text)
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * Checked only on API 31 (S) and later, the level where isOnDeviceRecognitionAvailable exists.
     */
    private fun isOnDeviceAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext)

    /**
     * A throw from destroy is swallowed, and the reference is cleared either way.
     */
    private fun destroyRecognizer() {
        recognizer?.let { runCatching { it.destroy() } }
        recognizer = null
    }

    /**
     * On the main thread the block runs at once. From any other thread it is posted, so the call
     * returns before the work happens.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private companion object {
        /**
         * A null bundle, a missing list or an empty list all give "".
         */
        fun firstHypothesis(results: Bundle?): String =
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()

        /**
         * Related error codes share one message, and any code not listed gets the generic failure
         * text.
         */
        fun messageFor(error: Int): String = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有听清，可再说一次或直接输入"
            SpeechRecognizer.ERROR_AUDIO -> "录音失败，请直接输入"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "需要麦克风权限才能语音输入"
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_SERVER -> "系统语音服务网络不可用，请改用其他识别方式或直接输入"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "系统语音服务正忙，请稍后再试"
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "系统语音服务不支持中文：请下载中文离线包"
            else -> "系统语音识别失败，请直接输入"
        }
    }
}
