/*
 * Checks what the coordinator does when an engine reports a final result while it is still
 * capturing: it must pass the text to its listener and stop the engine. The engine here records
 * the listener it is started with, so the test can drive callbacks by hand. Its capturing flag
 * shows whether stop was called.
 */
package com.prironia.app.speech

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NativeSpeechInputCoordinatorTest {
    /** An engine that, like Vosk, can end an utterance while it is still capturing. */
    private class CapturingEngine : SpeechInputEngine {
        override val kind = SpeechEngineKind.VOSK_OFFLINE
        lateinit var listener: SpeechInputListener
        var capturing = false

        override fun isAvailable() = true
        override fun start(listener: SpeechInputListener) { this.listener = listener; capturing = true }
        override fun stop() { capturing = false }
        override fun release() = Unit
    }

    @Test
    fun aFinalThatEndsTheSessionMidRecordingStopsTheEngine() {
        val engine = CapturingEngine()
        val finals = mutableListOf<String>()
        val coordinator = NativeSpeechInputCoordinator(
            enginePriorityOrder = listOf(SpeechEngineKind.VOSK_OFFLINE),
            engines = listOf(engine),
            listener = object : SpeechInputListener {
                override fun onReady() = Unit
                override fun onPartial(text: String) = Unit
                override fun onFinal(text: String) { finals += text }
                override fun onError(message: String) = Unit
                override fun onStopped() = Unit
            },
        )
        coordinator.start()

        // Sent while capturing is still true, as when an utterance ends mid-recording.
        engine.listener.onFinal("提醒我 关火")

        assertEquals(listOf("提醒我 关火"), finals)
        // capturing being false proves the coordinator called stop after the final.
        assertFalse(engine.capturing)
    }
}
