package com.prironia.app.alert

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

class AlertTtsSpeaker {
    private var tts: TextToSpeech? = null
    private var pendingSpeech: String? = null
    private var ready = false

    fun speakReminder(context: Context, content: String) {
        val speech = "$content 的时间到了"
        val engine = tts
        if (engine != null && ready) {
            // QUEUE_FLUSH cuts off any utterance still playing, so only the latest reminder is
            // heard.
            engine.speak(speech, TextToSpeech.QUEUE_FLUSH, null, speechId())
            return
        }

        // The engine initialises asynchronously; the text is spoken once it is ready. A reminder
        // due while it still initialises replaces the queued text.
        pendingSpeech = speech
        if (engine != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                tts?.language = Locale.CHINESE
                tts?.setSpeechRate(0.9f)
                pendingSpeech?.let { queued ->
                    tts?.speak(queued, TextToSpeech.QUEUE_FLUSH, null, speechId())
                }
            }
            // Cleared whether or not initialisation succeeded, so a failed engine drops the queued
            // text; it is shut down, and the next reminder builds a new one.
            pendingSpeech = null
            if (status != TextToSpeech.SUCCESS) stop()
        }
    }

    /**
     * After shutdown the engine is unusable; nulling it makes the next speakReminder build a new
     * one.
     */
    fun stop() {
        pendingSpeech = null
        ready = false
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    private fun speechId(): String {
        return "reminder_${System.currentTimeMillis()}"
    }
}
