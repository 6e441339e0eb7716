package com.prironia.app.speech

import android.os.Bundle
import com.prironia.app.BuildConfig
import com.prironia.stubs.AsrStandIn
import com.prironia.stubs.BackendStandIn
import java.net.URI
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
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

/** The backend stand-in on the port the backend setting names, with its ASR endpoints. */
fun asrStandIn(): AsrStandIn = AsrStandIn.on(BackendStandIn.start(URI(BuildConfig.PRIRONIA_BACKEND_BASE_URL).port))

/** The host's microphone hears [millis] of loud sound (a square wave), then nothing. */
class Speaker(millis: Int) : ShadowAudioRecord.AudioRecordSource {
    @Volatile
    private var left = millis * 32

    val done: Boolean get() = left == 0

    init {
        ShadowAudioRecord.setSource(this)
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInBytes, left) and 1.inv()
        for (i in 0 until count step 2) {
            val sample = if (i / 64 % 2 == 0) 6000 else -6000
            audioData[offsetInBytes + i] = sample.toByte()
            audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
        }
        left -= count
        return count
    }
}
