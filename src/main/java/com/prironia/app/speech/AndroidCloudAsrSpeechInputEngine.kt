/*
 * Records the microphone as 8 kHz 16-bit mono on its own HandlerThread and keeps the detected
 * speech plus a short stretch of audio from before it. That speech is trimmed, capped, normalised
 * and encoded to AMR-NB, then sent through CloudAsrProxyClient with a timeout. Every listener
 * callback from the worker is posted to the main looper. start() launches the worker, and stop()
 * only ends capture, so upload and recognition still run. release() also marks the session
 * cancelled, which drops its audio and suppresses its result and error callbacks. The volatile
 * flags carry signals across threads, and recordThread and audioRecord are changed under the
 * object lock.
 */
package com.prironia.app.speech

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.max

class AndroidCloudAsrSpeechInputEngine(
    context: Context,
    private val proxyUrl: String = "https://asr-proxy.example/api/asr/recognize",
    private val proxyClient: CloudAsrProxyClient = CloudAsrProxyClient(proxyUrl)
) : SpeechInputEngine {
    private val appContext: Context = context.applicationContext
    /**
     * Worker callbacks are posted through this handler, so listeners always run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    override val kind: SpeechEngineKind = SpeechEngineKind.CLOUD_ASR

    /**
     * Only stop() reads this, when idle. The worker uses the listener it was given directly.
     */
    private var activeListener: SpeechInputListener? = null
    /**
     * Written by start, stop and release on the caller's thread, and read by the worker's capture
     * loop on each pass.
     */
    @Volatile private var recording = false
    @Volatile private var cancelled = false
    /**
     * Compared by identity with Thread.currentThread() to decide whether the running worker still
     * owns the session.
     */
    private var recordThread: HandlerThread? = null
    private var audioRecord: AudioRecord? = null

    /**
     * Only checks that the trimmed URL starts with "http", which also matches https. No network
     * check is made.
     */
    override fun isAvailable(): Boolean = proxyUrl.trim().startsWith("http")

    @Synchronized
    override fun start(listener: SpeechInputListener) {
        // A second start is ignored while capture runs, and also while a finished capture is still
        // uploading, because recordThread is cleared only in the worker's finally block.
        if (recording || recordThread != null) return
        if (!isAvailable()) {
            listener.onError("在线语音识别未配置，请改用系统识别或文字输入")
            return
        }
        Log.i(TAG_CLOUD, "Cloud ASR recording started proxyConfigured=${proxyUrl.trim().startsWith("http")}")
        activeListener = listener
        cancelled = false
        recording = true
        // start() holds the lock until recordThread is assigned, so the worker's first ownership
        // check sees its own thread.
        recordThread = HandlerThread("PrironiaCloudAsrVoiceRecorder").also { thread ->
            thread.start()
            Handler(thread.looper).post {
                recordAndRecognize(listener)
            }
        }
    }

    @Synchronized
    override fun stop() {
        // When nothing is running, onStopped is called at once on the caller's thread. Otherwise
        // the worker reports the outcome later.
        if (!recording && recordThread == null) {
            activeListener?.onStopped()
            return
        }
        recording = false
        Log.i(TAG_CLOUD, "Cloud ASR stop requested; upload will continue after recorder loop exits")
    }

    @Synchronized
    override fun release() {
        // cancelled makes the worker drop audio after the capture loop and suppresses its result
        // and error callbacks.
        cancelled = true
        recording = false
        // Stops and releases the AudioRecord from the caller's thread. The worker's finally then
        // finds audioRecord no longer its own and leaves the fields alone.
        stopRecorderOnly()
        recordThread?.quitSafely()
        recordThread = null
        activeListener = null
    }

    private fun recordAndRecognize(listener: SpeechInputListener) {
        var speechPcm = ByteArrayOutputStream()
        var record: AudioRecord? = null
        try {
            // getMinBufferSize returns a negative error code when it fails, which is why the
            // fallback size exists.
            val minBuffer = AudioRecord.getMinBufferSize(
                CLOUD_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            val bufferSize = if (minBuffer > 0) minBuffer else CLOUD_DEFAULT_BUFFER_SIZE
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                CLOUD_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2
            )
            // Published so that release() on another thread can stop this recorder.
            audioRecord = record
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                // Returning here still runs finally, which releases the uninitialised record.
                mainHandler.post { listener.onError("麦克风初始化失败，请直接输入") }
                return
            }

            record.startRecording()
            mainHandler.post { listener.onReady() }
            val buffer = ByteArray(bufferSize)
            var maxPeak = 0
            // Capture is hard-capped at 15 s, even if stop() never comes.
            val audioDeadline = System.currentTimeMillis() + CLOUD_MAX_RECORDING_MS
            var stoppedForNoSpeech = false
            var hasRequiredSpeech = false
            // The detector sees the peak and time of every chunk, and of every empty read as peak
            // 0. Its decision controls buffering and both auto-stop exits.
            var voiceDetector = VoiceActivityDetector(
                System.currentTimeMillis(),
                CLOUD_SPEECH_PEAK_THRESHOLD,
                CLOUD_REQUIRED_SPEECH_CHUNKS,
                CLOUD_SILENCE_AUTO_STOP_MS,
                CLOUD_NO_SPEECH_AUTO_STOP_MS
            )
            // A rolling buffer of the most recent audio before speech begins. It is capped at 600
            // * 8,000 * 2 / 1,000 = 9,600 bytes, which is 600 ms.
            val preSpeechPcm = ByteArrayOutputStream()
            while (recording && System.currentTimeMillis() < audioDeadline) {
                // Non-blocking read; empty reads back off briefly below
                val read = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                } else {
                    record.read(buffer, 0, buffer.size)
                }
                val observedAt = System.currentTimeMillis()
                val decision = if (read > 0) {
                    // Copied to the read length so the peak counts only the valid bytes.
                    val chunk = buffer.copyOf(read)
                    val peak = Pcm16Normalizer.peakAmplitude(chunk)
                    maxPeak = max(maxPeak, peak)
                    mainHandler.post { listener.onLevel(levelFromPeak(peak)) }
                    voiceDetector.observe(peak, observedAt).also { decision ->
                        if (decision.speechStarted) {
                            // On the first chunk flagged as speech, the buffered pre-speech audio
                            // goes in first so the start of the utterance is kept.
                            if (!hasRequiredSpeech) {
                                speechPcm.write(preSpeechPcm.toByteArray())
                                preSpeechPcm.reset()
                            }
                            // Once speech has started, every chunk is kept, quiet ones included.
                            speechPcm.write(buffer, 0, read)
                        } else {
                            appendCappedPreSpeech(
                                preSpeechPcm = preSpeechPcm,
                                source = buffer,
                                length = read,
                                maxBytes = CLOUD_PRE_SPEECH_MS * CLOUD_SAMPLE_RATE * CLOUD_BYTES_PER_SAMPLE / 1_000
                            )
                        }
                    }
                } else {
                    // Sleeping 40 ms keeps the loop from spinning on empty reads. An interrupt is
                    // restored, not swallowed.
                    try {
                        Thread.sleep(CLOUD_EMPTY_READ_SLEEP_MS)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    // A silent observation still moves the detector's timers forward when no data
                    // arrives.
                    voiceDetector.observe(peak = 0, nowMs = observedAt)
                }
                // Set from each latest decision, so the check after the loop uses the last
                // decision's speechStarted.
                hasRequiredSpeech = decision.speechStarted
                if (decision.shouldStopForSpeechSilence) {
                    Log.i(TAG_CLOUD, "Cloud ASR auto-stopped after speech silence maxPeak=$maxPeak threshold=$CLOUD_SPEECH_PEAK_THRESHOLD")
                    break
                }
                if (decision.shouldStopForNoSpeech) {
                    stoppedForNoSpeech = true
                    Log.i(TAG_CLOUD, "Cloud ASR auto-stopped after no speech maxPeak=$maxPeak threshold=$CLOUD_SPEECH_PEAK_THRESHOLD")
                    break
                }
            }
            // start() stays blocked until finally clears recordThread.
            recording = false
            // A released session drops its audio without calling back.
            if (isSessionOver()) return

            val pcmBytes = speechPcm.toByteArray()
            // No speech is reported as a status followed by onStopped, not as an error.
            if (stoppedForNoSpeech || !hasRequiredSpeech) {
                mainHandler.post {
                    listener.onLevel(0)
                    listener.onStatus("没有检测到说话声，可再说一次或直接输入")
                    listener.onStopped()
                }
                return
            }
            if (pcmBytes.isEmpty()) {
                mainHandler.post { listener.onError("没有录到语音，请直接输入") }
                return
            }
            mainHandler.post {
                listener.onLevel(0)
                listener.onStatus("录音已结束，正在整理文字")
            }
            // The order is trim silence, cap the length, then normalise. The 3,000 ms cap is 3,000
            // * 8,000 * 2 / 1,000 = 48,000 bytes at these settings.
            val rawPeak = Pcm16Normalizer.peakAmplitude(pcmBytes)
            val trimmedPcm = Pcm16Normalizer.trimSilence(pcmBytes)
            val cappedPcm = Pcm16Normalizer.limitDuration(
                trimmedPcm,
                CLOUD_SAMPLE_RATE,
                CLOUD_BYTES_PER_SAMPLE,
                CLOUD_MAX_UPLOAD_MS
            )
            val normalizedPcm = Pcm16Normalizer.normalize(cappedPcm)
            val normalizedPeak = Pcm16Normalizer.peakAmplitude(normalizedPcm)
            Log.i(TAG_CLOUD, "Cloud ASR uploading pcmBytes=${normalizedPcm.size} peak=$rawPeak trimmedBytes=${trimmedPcm.size} cappedBytes=${cappedPcm.size} normalizedPeak=$normalizedPeak")
            // This blocks for up to the encoder's own five-second deadline. CLOUD_SAMPLE_RATE
            // meets its 8 kHz requirement.
            val voiceBytes = AmrNbAudioEncoder.encode(normalizedPcm, CLOUD_SAMPLE_RATE)
            Log.i(TAG_CLOUD, "Cloud ASR encoded audio format=$CLOUD_VOICE_FORMAT sampleRate=$CLOUD_SAMPLE_RATE encodedBytes=${voiceBytes.size}")
            val finalText = recognizeWithTimeout(
                audioBytes = voiceBytes,
                sampleRate = CLOUD_SAMPLE_RATE,
                voiceFormat = CLOUD_VOICE_FORMAT
            ).trim()
            // Checked again because release() may have come during the upload.
            if (isSessionOver()) return
            if (finalText.isBlank()) {
                mainHandler.post { listener.onError("在线语音识别没有返回结果，请直接输入") }
            } else {
                Log.i(TAG_CLOUD, "Cloud ASR recognized textLength=${finalText.length}")
                mainHandler.post { listener.onFinal(finalText) }
            }
        } catch (t: Throwable) {
            Log.e(TAG_CLOUD, "Cloud ASR recognition failed", t)
            if (!isSessionOver()) {
                mainHandler.post {
                    listener.onError(t.message?.takeIf { it.isNotBlank() } ?: "在线语音识别失败，请直接输入")
                }
            }
        } finally {
            // After a release(), a new start() may already own the fields: only this session's are
            // cleared, under the lock start() holds.
            synchronized(this) {
                // False after release(), when recordThread is null or belongs to a newer session.
                val current = recordThread === Thread.currentThread()
                if (current) recording = false
                // Stops the recorder only if audioRecord is still the one this worker created.
                if (audioRecord === record) stopRecorderOnly()
                if (current) {
                    recordThread?.quitSafely()
                    recordThread = null
                }
            }
            speechPcm.close()
        }
    }

    /**
     * True once release() ended the worker's session, also after a new start() has reset cancelled:
     * recordThread is then no longer the worker's. start() holds the lock until it is set.
     */
    @Synchronized
    private fun isSessionOver(): Boolean = cancelled || recordThread !== Thread.currentThread()

    private fun recognizeWithTimeout(audioBytes: ByteArray, sampleRate: Int, voiceFormat: String): String {
        // Each call creates a fresh single-thread executor with a daemon thread, and shuts it down
        // in finally.
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "PrironiaCloudAsrHttp").apply { isDaemon = true }
        }
        return try {
            val task = executor.submit(Callable {
                proxyClient.recognize(audioBytes, sampleRate, voiceFormat)
            })
            try {
                // A failure inside recognize comes out as ExecutionException, whose message is the
                // cause's toString().
                task.get(CLOUD_HTTP_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // cancel(true) interrupts the HTTP thread. The request stops only if the client
                // responds to interrupts.
                task.cancel(true)
                throw IllegalStateException("在线识别超时，请重试或直接输入", e)
            }
        } finally {
            executor.shutdownNow()
        }
    }

    @Synchronized
    private fun stopRecorderOnly() {
        // stop and release are guarded separately, so release still runs when stop throws. The
        // lock is re-entrant, so calls from release() and the worker's finally block, which
        // already hold it, work.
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

    private fun appendCappedPreSpeech(preSpeechPcm: ByteArrayOutputStream, source: ByteArray, length: Int, maxBytes: Int) {
        // Keeps only the newest maxBytes of old and new data together. With maxBytes 9,600, 8,000
        // bytes held and a 3,200-byte chunk, the last 6,400 old bytes are kept and the whole chunk
        // is added. A 12,000-byte chunk keeps only its own last 9,600 bytes.
        val chunkLength = length.coerceAtMost(maxBytes)
        val existing = preSpeechPcm.toByteArray()
        val retainExisting = (maxBytes - chunkLength).coerceAtLeast(0).coerceAtMost(existing.size)
        preSpeechPcm.reset()
        if (retainExisting > 0) preSpeechPcm.write(existing, existing.size - retainExisting, retainExisting)
        if (chunkLength > 0) preSpeechPcm.write(source, length - chunkLength, chunkLength)
    }

    private companion object {
        private const val TAG_CLOUD = "AndroidCloudAsrEngine"
        private const val CLOUD_VOICE_FORMAT = "amr"
        private const val CLOUD_SAMPLE_RATE = 8_000
        private const val CLOUD_BYTES_PER_SAMPLE = 2
        private const val CLOUD_MAX_RECORDING_MS = 15_000L
        /**
         * Uploaded speech is capped at 3 s, much shorter than the 15 s capture limit.
         */
        private const val CLOUD_MAX_UPLOAD_MS = 3_000
        private const val CLOUD_NO_SPEECH_AUTO_STOP_MS = 5_000L
        private const val CLOUD_SILENCE_AUTO_STOP_MS = 3_000L
        private const val CLOUD_HTTP_TOTAL_TIMEOUT_MS = 30_000L
        private const val CLOUD_DEFAULT_BUFFER_SIZE = 4_096
        private const val CLOUD_EMPTY_READ_SLEEP_MS = 40L
        private const val CLOUD_SPEECH_PEAK_THRESHOLD = 120
        private const val CLOUD_REQUIRED_SPEECH_CHUNKS = 5
        private const val CLOUD_PRE_SPEECH_MS = 600
        private const val SPEECH_LEVEL_DISPLAY_PEAK = 2_000

        private fun levelFromPeak(peak: Int): Int {
            // Maps peak 0 to 2,000 onto 0 to 100. For example, peak 500 gives 25, and peaks above
            // 2,000 give 100.
            val level = (peak.coerceIn(0, SPEECH_LEVEL_DISPLAY_PEAK) / SPEECH_LEVEL_DISPLAY_PEAK.toFloat() * 100f).toInt()
            // Any non-zero peak shows at least 8: peak 50 computes 2 but returns 8.
            return (if (peak > 0) level.coerceAtLeast(8) else 0).coerceIn(0, 100)
        }
    }
}
