package com.prironia.app.speech

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The host's recognizer (on-device recognition is there unless a test takes it away). */
fun systemRecognizer(): ShadowSpeechRecognizer? = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }

fun recognized(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
}

/** Runs the main looper until [condition] holds; engines work on their own threads meanwhile. */
fun idleUntil(what: String, condition: () -> Boolean) {
    repeat(1500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
