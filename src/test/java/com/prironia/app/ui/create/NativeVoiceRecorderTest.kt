/*
 * Robolectric tests that drive NativeVoiceRecorder through its Listener and check which callbacks
 * fire, and in what order, for each saved speech-engine priority order. Every callback appends a
 * tagged string to `events`, so a test can compare the whole sequence at once. setUp grants the
 * microphone permission before each test. recorder() saves the requested order before it builds
 * the recorder, so the order is in place by the time start() is called. release() then frees that
 * recorder after the test.
 */
package com.prironia.app.ui.create

import android.Manifest
import android.app.Application
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.speech.Pcm16Normalizer
import com.prironia.app.speech.SpeechEngineDiagnostics
import com.prironia.app.speech.SpeechEngineOption
import com.prironia.app.speech.SpeechEngineOption.LOCAL_VOSK
import com.prironia.app.speech.SpeechEngineOption.SYSTEM_SPEECH
import com.prironia.app.speech.SpeechEnginePriorityStore
import com.prironia.app.speech.Speaker
import com.prironia.app.speech.asrStandIn
import com.prironia.app.speech.idleUntil
import com.prironia.app.speech.recognized
import com.prironia.app.speech.systemRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeVoiceRecorderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds one entry per callback, shaped as "kind:text", in call order.
     */
    private val events = mutableListOf<String>()
    private val listener = object : NativeVoiceRecorder.Listener {
        override fun onReady() { events += "ready" }
        override fun onPartial(text: String) { events += "partial:$text" }
        override fun onStatus(message: String) { events += "status:$message" }
        override fun onFinal(text: String) { events += "final:$text" }
        override fun onError(message: String) { events += "error:$message" }
        override fun onStopped() { events += "stopped" }
    }
    private var recorder: NativeVoiceRecorder? = null

    @Before
    fun setUp() {
        // The permission test revokes this grant to check the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun release() {
        recorder?.release()
    }

    /**
     * With no arguments nothing is saved, and the recorder runs on whichever order is already in
     * effect.
     */
    private fun recorder(vararg order: SpeechEngineOption?): NativeVoiceRecorder {
        if (order.isNotEmpty()) SpeechEnginePriorityStore.savePriorityOrder(app, order.toList())
        return NativeVoiceRecorder(app, listener).also { recorder = it }
    }

    @Test
    fun systemRecognizerFirstDeliversPartialAndFinalText() {
        val recorder = recorder(SYSTEM_SPEECH, SpeechEngineOption.ONLINE_API)
        recorder.start()
        val system = systemRecognizer()!!
        assertEquals("zh-CN", system.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        // Runs the work posted to the main looper before the test fires recognizer callbacks by
        // hand.
        shadowOf(Looper.getMainLooper()).idle()
        system.triggerOnReadyForSpeech(null)
        system.triggerOnPartialResults(recognized("明天八点"))
        // stop() comes before the final results on purpose: onFinal must still be delivered for
        // results that arrive after stopping.
        recorder.stop()
        system.triggerOnResults(recognized("明天八点提醒我开会"))

        // Because the comparison is exact, no status or stopped event may appear on this path.
        assertEquals(listOf("ready", "partial:明天八点", "final:明天八点提醒我开会"), events)
        assertFalse(recorder.isRecording)
    }

    /**
     * Waits until the Speaker reports it is done before stopping, so the whole utterance falls
     * inside the recording.
     */
    private fun record(recorder: NativeVoiceRecorder, speaker: Speaker) {
        recorder.start()
        idleUntil("the speech to be heard") { speaker.done }
        recorder.stop()
    }

    @Test
    fun onlineEngineFirstSendsTheRecordingAsWavAndReturnsItsText() {
        asrStandIn().recognizeNextRecordingAs("明天早上八点提醒我吃药")
        val recorder = recorder(SpeechEngineOption.ONLINE_API, SYSTEM_SPEECH)

        record(recorder, Speaker(2000))
        // Waits for either outcome, so a failed upload shows up as a wrong last event and not as a
        // timeout.
        idleUntil("the online text") { events.any { it.startsWith("final:") || it.startsWith("error:") } }

        assertEquals("ready", events.first())
        assertEquals("final:明天早上八点提醒我吃药", events.last())
        // A null here shows that the second engine in the order, the system recognizer, was never
        // created.
        assertNull(systemRecognizer())
    }

    @Test
    fun failedOnlineEngineFallsBackToTheSystemRecognizerAndSaysSo() {
        // No text is queued, so the online engine gets nothing back for the recording and must
        // fall back.
        asrStandIn()
        val recorder = recorder()

        record(recorder, Speaker(2000))
        idleUntil("the fallback") { systemRecognizer() != null }
        systemRecognizer()!!.triggerOnResults(recognized("提醒我关火"))

        // Passing the event list as the message prints the whole sequence if the status line is
        // missing.
        assertTrue(events.toString(), "status:在线识别失败，已切换到系统识别，请再说一遍" in events)
        assertEquals("final:提醒我关火", events.last())
    }

    @Test
    fun aRecordingPastTheLimitIsCutToTheLimitAt48kHz() {
        val thirtyOneSeconds = ByteArray(48_000 * 2 * 31)

        // Worked numbers: 48,000 × 2 × 31 = 2,976,000 input bytes, and a limit of 30_000 must cut
        // them to 48,000 × 2 × 30 = 2,880,000 bytes.
        assertEquals(48_000 * 2 * 30, Pcm16Normalizer.limitDuration(thirtyOneSeconds, 48_000, 2, 30_000).size)
    }

    @Test
    fun voskWithoutAModelIsUnavailableAndSkipped() {
        recorder(LOCAL_VOSK, SYSTEM_SPEECH).start()

        assertEquals("本地 Vosk 未就绪：请先下载或导入离线语音包", SpeechEngineDiagnostics.test(app, LOCAL_VOSK))
        assertEquals("zh-CN", systemRecognizer()!!.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Skipping the missing Vosk engine must raise no callback at all, neither a status nor an
        // error.
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun withoutMicrophonePermissionNothingStarts() {
        // Overrides the grant made in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        recorder(SYSTEM_SPEECH).start()

        assertEquals(listOf("error:需要麦克风权限才能语音输入"), events)
        // A missing permission must stop start() before any recognizer is created.
        assertNull(systemRecognizer())
    }
}
