/*
 * Wraps a speech coordinator for the create screen. It builds three engines, takes their priority
 * order from the constructor or else from the stored setting, and relays the coordinator's
 * callbacks to the caller's Listener, dropping blank partial, status and final text. A volatile
 * recording flag is set by start and onReady. It is cleared by final, error, stopped and release.
 * start, stop and release are synchronized against one another. start checks the microphone
 * permission before starting the coordinator.
 */
package com.prironia.app.ui.create

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.prironia.app.speech.AndroidRealtimeCloudAsrSpeechInputEngine
import com.prironia.app.speech.AndroidSystemSpeechInputEngine
import com.prironia.app.speech.AndroidVoskSpeechInputEngine
import com.prironia.app.speech.NativeSpeechInputCoordinator
import com.prironia.app.speech.SpeechEngineKind
import com.prironia.app.speech.SpeechEnginePriorityStore
import com.prironia.app.speech.SpeechInputListener

class NativeVoiceRecorder(
    context: Context,
    private val listener: Listener,
    enginePriorityOrder: List<SpeechEngineKind>? = null,
) {
    /**
     * onLevel and onStatus have empty defaults, so implementers only need to override the other
     * five callbacks.
     */
    interface Listener {
        fun onReady()
        fun onPartial(text: String)
        fun onLevel(level: Int) {}
        fun onStatus(message: String) {}
        fun onFinal(text: String)
        fun onError(message: String)
        fun onStopped()
    }

    private val appContext = context.applicationContext
    private val coordinator = NativeSpeechInputCoordinator(
        enginePriorityOrder = enginePriorityOrder ?: SpeechEnginePriorityStore.readPriorityOrder(appContext),
        engines = listOf(
            AndroidRealtimeCloudAsrSpeechInputEngine(appContext),
            AndroidSystemSpeechInputEngine(appContext, preferOffline = true),
            AndroidVoskSpeechInputEngine(appContext),
        ),
        listener = object : SpeechInputListener {
            override fun onReady() {
                recording = true
                listener.onReady()
            }

            override fun onPartial(text: String) {
                if (text.isNotBlank()) listener.onPartial(text)
            }

            override fun onLevel(level: Int) {
                listener.onLevel(level)
            }

            override fun onStatus(message: String) {
                if (message.isNotBlank()) listener.onStatus(message)
            }

            // The flag is cleared even when the final text is blank, but in that case the caller
            // gets no onFinal call at all.
            override fun onFinal(text: String) {
                recording = false
                if (text.isNotBlank()) listener.onFinal(text)
            }

            override fun onError(message: String) {
                recording = false
                // A blank engine message is replaced by a fixed fallback prompt, so the caller
                // always receives a non-empty error text.
                listener.onError(message.ifBlank { "语音识别失败，请直接输入" })
            }

            override fun onStopped() {
                recording = false
                listener.onStopped()
            }
        },
    )

    @Volatile
    private var recording = false

    @Synchronized
    fun start() {
        // Repeated start calls are ignored while a session is active, so the coordinator is never
        // started twice.
        if (recording) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("需要麦克风权限才能语音输入")
            return
        }
        // The flag is set before the coordinator starts, so a second start is rejected even before
        // the engine reports onReady.
        recording = true
        coordinator.start()
    }

    @Synchronized
    fun stop() {
        // When idle, stop still reports onStopped so the caller can reset its UI, and the
        // coordinator is not touched.
        if (!recording) {
            listener.onStopped()
            return
        }
        // The flag stays true until the coordinator reports final, error or stopped.
        coordinator.stop()
    }

    @Synchronized
    fun release() {
        // release clears the flag directly and sends no listener callback.
        recording = false
        coordinator.release()
    }

    val isRecording: Boolean
        get() = recording
}
