/*
 * Runs offline speech recognition. start() builds a fresh VoskEngine wired to the listener and
 * posts a recording loop on its own HandlerThread. The loop reads 16 kHz mono 16-bit audio from
 * the microphone, feeds each chunk to the engine and reports a 0–100 level for it, posting its own
 * listener calls to the main thread. stop() and release() clear the flag and tear down the
 * recorder, and the loop's finally then frees its engine and thread. The finally holds the same
 * monitor as start, stop and release, so cleanup from an old session never clears fields that a
 * later start has set.
 */
package com.prironia.app.speech

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.prironia.app.ASREngine
import com.prironia.app.VoskEngine
import java.io.File

class AndroidVoskSpeechInputEngine(
    context: Context,
) : SpeechInputEngine {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private var engine: VoskEngine? = null
    private var audioRecord: AudioRecord? = null
    private var recordThread: HandlerThread? = null
    private var recordHandler: Handler? = null
    private var activeListener: SpeechInputListener? = null

    @Volatile
    private var recording = false

    override val kind: SpeechEngineKind = SpeechEngineKind.VOSK_OFFLINE

    /**
     * Only this one model file is checked; the rest of the model directory is assumed present if
     * it exists.
     */
    override fun isAvailable(): Boolean {
        return File(appContext.filesDir, "vosk-model/am/final.mdl").exists()
    }

    @Synchronized
    override fun start(listener: SpeechInputListener) {
        // recording becomes true only after the recorder has started, so a start that arrives
        // before that point tears down the pending session and replaces it.
        if (recording) return
        activeListener = listener
        // Any previous thread and recorder are dropped silently, with no onStopped, because a new
        // session follows at once.
        stopInternal(notifyStopped = false)

        // Engine results go straight to the listener on whatever thread the engine calls from.
        // Blank partial and final texts are dropped, and a blank error message is replaced with a
        // fixed fallback.
        val asrCallback = object : ASREngine.Callback {
            override fun onPartialResult(text: String) {
                if (text.isNotBlank()) {
                    listener.onPartial(text)
                }
            }

            override fun onFinalResult(text: String) {
                if (text.isNotBlank()) {
                    listener.onFinal(text)
                }
            }

            override fun onError(message: String) {
                listener.onError(message.ifBlank { "语音识别失败，请直接输入" })
            }

            override fun onReady() {
                listener.onReady()
            }
        }
        // A new engine is built for each session; the previous session's engine is released in
        // that loop's finally.
        val voskEngine = VoskEngine(appContext, asrCallback)
        engine = voskEngine
        val thread = HandlerThread("PrironiaVoskVoiceRecorder")
        thread.start()
        recordThread = thread
        val handler = Handler(thread.looper)
        // The loop occupies this looper until recording turns false.
        handler.post { runRecordingLoop(voskEngine, listener) }
        recordHandler = handler
    }

    @Synchronized
    override fun stop() {
        // Nothing is running, so onStopped is reported directly to let the caller's state settle.
        if (!recording && recordThread == null) {
            activeListener?.onStopped()
            return
        }
        // When a recorder thread exists, the loop's finally posts onStopped; notifyStopped is
        // therefore true only when recording is set but no thread remains.
        stopInternal(notifyStopped = recordThread == null)
    }

    @Synchronized
    override fun release() {
        // A running loop releases its own engine, so the engine is released here only when no loop
        // owns it.
        val hadRecordThread = recordThread != null
        stopInternal(notifyStopped = false)
        if (!hadRecordThread) {
            engine?.release()
        }
        engine = null
        activeListener = null
    }

    private fun runRecordingLoop(
        voskEngine: VoskEngine,
        listener: SpeechInputListener,
    ) {
        // A local reference lets the finally check whether the shared audioRecord field still
        // belongs to this session.
        var record: AudioRecord? = null
        try {
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // getMinBufferSize returns a negative code for unsupported settings, and the fixed
            // size is used in that case. The recorder gets twice the read size: a minBuffer of
            // 1280 gives a 2560-byte internal buffer read in 1280-byte chunks.
            val bufferSize = if (minBuffer > 0) minBuffer else DEFAULT_BUFFER_SIZE
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2,
            )
            audioRecord = record
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                mainHandler.post { listener.onError("麦克风初始化失败，请直接输入") }
                return
            }

            voskEngine.start()
            // If the engine did not start, the finally still cleans up and posts onStopped.
            if (!voskEngine.isRunning) return

            record.startRecording()
            recording = true
            mainHandler.post { listener.onReady() }
            val bytes = ByteArray(bufferSize)
            while (recording) {
                // Reads that return zero or a negative error code are skipped, and polling
                // continues while recording is true.
                val size = record.read(bytes, 0, bytes.size)
                if (size > 0 && voskEngine.isRunning) {
                    // The level is measured on an exact-length copy so stale bytes past size are
                    // ignored; the engine gets the shared buffer together with size.
                    val copy = bytes.copyOf(size)
                    val level = levelFromPeak(Pcm16Normalizer.peakAmplitude(copy))
                    mainHandler.post { listener.onLevel(level) }
                    voskEngine.feedPCM(bytes, size)
                }
            }
        } catch (error: Throwable) {
            // Any throwable on the recorder thread is logged and reported once, with a fixed text
            // when its message is blank.
            Log.e(TAG, "Vosk voice recording failed", error)
            mainHandler.post {
                listener.onError(error.message?.takeIf { it.isNotBlank() } ?: "录音失败，请直接输入")
            }
        } finally {
            // After a stop, a quick start may already own the fields: only this session's are
            // cleared, under the lock start and stop hold.
            synchronized(this) {
                // This is true only while the stored thread is still this session's. After a stop
                // then start, the field holds the new thread and is left alone.
                val current = recordThread === Thread.currentThread()
                if (current) recording = false
                if (audioRecord === record) stopRecorderOnly()
                // Each start builds a new engine, so this session's model is freed here, after a
                // stop as after release(); release() flushes the final result as stop() does.
                voskEngine.release()
                if (current) {
                    recordThread?.quitSafely()
                    recordThread = null
                    recordHandler = null
                }
            }
            // Posted on every exit path, including the failure paths, after any onError.
            mainHandler.post { listener.onStopped() }
        }
    }

    /**
     * Callers hold the lock. quitSafely does not interrupt the loop task already running; that
     * task ends because recording is now false.
     */
    private fun stopInternal(notifyStopped: Boolean) {
        val hadRecordThread = recordThread != null
        recording = false
        // The shared field is cleared at once, so the loop's finally finds that audioRecord is no
        // longer its own and leaves it alone.
        stopRecorderOnly()
        // Without a recorder thread, the engine is stopped here. Otherwise the loop's finally
        // stops and releases it.
        if (!hadRecordThread) {
            engine?.stop()
        }
        recordThread?.quitSafely()
        recordThread = null
        recordHandler = null
        if (notifyStopped) {
            mainHandler.post { activeListener?.onStopped() }
        }
    }

    /**
     * stop and release are each tried separately with exceptions swallowed, so release still runs
     * after a failed stop and the field is always cleared.
     */
    private fun stopRecorderOnly() {
        audioRecord?.let { record ->
            try {
                record.stop()
            } catch (_: Throwable) {
            }
            try {
                record.release()
            } catch (_: Throwable) {
            }
        }
        audioRecord = null
    }

    private companion object {
        const val TAG = "AndroidVoskSpeechInputEngine"
        const val SAMPLE_RATE = 16000
        const val DEFAULT_BUFFER_SIZE = 4096

        // Peaks at or above 16000 count as full level.
        fun levelFromPeak(peak: Int): Int {
            // A peak of 8000 gives 0.5 and so level 50; a peak of 20000 is clamped to 16000 and
            // gives 100; negative peaks give 0.
            val normalized = peak.coerceIn(0, 16000).toFloat() / 16000f
            return (normalized * 100f).toInt().coerceIn(0, 100)
        }
    }
}
