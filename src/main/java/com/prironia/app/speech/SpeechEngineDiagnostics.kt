/*
 * Runs a one-shot recognition test on the engine behind a user option and turns the outcome into a
 * status message. It builds the engine and returns a fixed hint at once if the engine reports
 * itself unavailable. Otherwise it starts the engine with a listener whose callbacks compete to
 * store the first message and release a latch. The calling thread blocks on that latch for up to
 * 40 seconds.
 */
package com.prironia.app.speech

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object SpeechEngineDiagnostics {
    fun test(context: Context, option: SpeechEngineOption): String {
        return when (option) {
            SpeechEngineOption.ONLINE_API -> testRecordingEngine(AndroidRealtimeCloudAsrSpeechInputEngine(context.applicationContext), "在线 API")
            SpeechEngineOption.SYSTEM_SPEECH -> testRecordingEngine(AndroidSystemSpeechInputEngine(context.applicationContext, true), "系统识别")
            SpeechEngineOption.LOCAL_VOSK -> testRecordingEngine(AndroidVoskSpeechInputEngine(context.applicationContext), "本地 Vosk")
        }
    }

    /**
     * Every exit path releases the engine, including the early unavailable return.
     */
    private fun testRecordingEngine(engine: SpeechInputEngine, label: String): String {
        if (!engine.isAvailable()) {
            engine.release()
            // The hint is picked by matching the label text, so the labels passed in by test must
            // stay in step with these branches; any other label gets the Vosk hint.
            return when (label) {
                "在线 API" -> "在线 API 未配置或不可用，请检查后台 ASR"
                "系统识别" -> "系统语音服务不可用：请检查系统语音服务或下载中文离线包"
                else -> "本地 Vosk 未就绪：请先下载或导入离线语音包"
            }
        }
        // compareAndSet keeps only the first callback's message; later callbacks still count the
        // latch down without effect.
        val result = AtomicReference<String?>(null)
        val done = CountDownLatch(1)
        val listener = object : SpeechInputListener {
            override fun onReady() {}

            override fun onPartial(text: String) {}

            override fun onFinal(text: String) {
                if (text.isNotBlank()) {
                    // A blank final result leaves result unset, so a later onStopped or the
                    // timeout text supplies the message.
                    result.compareAndSet(null, "$label 识别成功：${text.trim()}")
                }
                done.countDown()
            }

            override fun onError(message: String) {
                result.compareAndSet(null, "$label 测试失败：${message.ifBlank { "未返回结果" }}")
                done.countDown()
            }

            override fun onStopped() {
                result.compareAndSet(null, "$label 未返回文字，请靠近麦克风再试")
                done.countDown()
            }
        }
        return try {
            engine.start(listener)
            val finished = done.await(TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // On timeout, stop is requested and 5 more seconds are allowed for a closing callback,
            // so the worst case is 35 + 5 = 40 seconds.
            if (!finished) {
                engine.stop()
                done.await(TEST_STOP_GRACE_SECONDS, TimeUnit.SECONDS)
            }
            // Null here means no callback stored a message, for example a blank onFinal followed
            // by nothing else.
            result.get() ?: "$label 测试超时，请重试或直接输入"
        } catch (exception: Throwable) {
            "$label 测试失败：${exception.message ?: "网络或麦克风不可用"}"
        } finally {
            engine.release()
        }
    }

    private const val TEST_TIMEOUT_SECONDS = 35L
    private const val TEST_STOP_GRACE_SECONDS = 5L
}
