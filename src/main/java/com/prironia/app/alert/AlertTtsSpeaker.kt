package com.prironia.app.alert

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

class AlertTtsSpeaker {
    private var tts: TextToSpeech? = null
    private var pendingSpeech: String? = null

    fun speakReminder(context: Context, content: String) {
        val speech = "$content 的时间到了"
        val engine = tts
        if (engine != null) {
            // QUEUE_FLUSH cuts off any utterance still playing, so only the latest reminder is
            // heard.
            engine.speak(speech, TextToSpeech.QUEUE_FLUSH, null, speechId())
            return
        }

        // The engine initialises asynchronously; the text is spoken once it is ready.
        pendingSpeech = speech
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.CHINESE
                tts?.setSpeechRate(0.9f)
                pendingSpeech?.let { queued ->
                    tts?.speak(queued, TextToSpeech.QUEUE_FLUSH, null, speechId())
                }
            }
            // Cleared whether or not initialisation succeeded, so a failed engine drops the queued
            // text.
            pendingSpeech = null
        }
    }

    /**
     * After shutdown the engine is unusable; nulling it makes the next speakReminder build a new
     * one.
     */
    fun stop() {
        pendingSpeech = null
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    private fun speechId(): String {
        return "reminder_${System.currentTimeMillis()}"
    }
}
