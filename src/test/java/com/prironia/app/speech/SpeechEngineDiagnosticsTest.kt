package com.prironia.app.speech

import android.app.Application
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechEngineDiagnosticsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A single worker runs each self-test, and shutdownNow after each test interrupts one that is
     * still blocked.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @After
    fun stopWorker() {
        worker.shutdownNow()
    }

    // The settings screen runs the self-test off the main thread; the engine works on the main one.
    private fun selfTest(option: SpeechEngineOption): Future<String> =
        worker.submit<String> { SpeechEngineDiagnostics.test(app, option) }

    /**
     * Idles the main looper until the future completes, then reads it with a one-second limit.
     */
    private fun Future<String>.result(): String {
        idleUntil("the self-test") { isDone }
        return get(1, TimeUnit.SECONDS)
    }

    @Test
    fun systemSelfTestReportsTheRecognizedText() {
        val test = selfTest(SpeechEngineOption.SYSTEM_SPEECH)
        // The recognizer exists only once the self-test has started it on the main thread.
        idleUntil("the system recognizer") { systemRecognizer() != null }

        // The recognized text has spaces at both ends, and the report must show it trimmed.
        systemRecognizer()!!.triggerOnResults(recognized(" 提醒我喝水 "))

        assertEquals("系统识别 识别成功：提醒我喝水", test.result())
    }

    @Test
    fun onlineSelfTestReportsTheRecognizedText() {
        asrStandIn().recognizeNextRecordingAs("提醒我喝水")
        // The microphone hears two seconds of loud sound, then silence.
        val speaker = Speaker(2000)
        val test = selfTest(SpeechEngineOption.ONLINE_API)
        idleUntil("the speech to be heard") { speaker.done }

        // The recording ends by itself after 3 s of silence.
        assertEquals("在线 API 识别成功：提醒我喝水", test.result())
    }

    @Test
    fun selfTestReportsWhyItFailed() {
        // With on-device recognition switched off, the self-test fails at once without creating a
        // recognizer.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertEquals(
            "系统语音服务不可用：请检查系统语音服务或下载中文离线包",
            selfTest(SpeechEngineOption.SYSTEM_SPEECH).result(),
        )

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val test = selfTest(SpeechEngineOption.SYSTEM_SPEECH)
        idleUntil("the system recognizer") { systemRecognizer() != null }
        // ERROR_NO_MATCH is reported as a failure with its own message.
        systemRecognizer()!!.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)

        assertEquals("系统识别 测试失败：没有听清，可再说一次或直接输入", test.result())
    }
}
