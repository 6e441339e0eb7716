/*
 * Records 16 kHz mono 16-bit microphone audio on a dedicated HandlerThread and streams it to a
 * cloud recognition websocket while recording. If the realtime path fails or returns no final
 * text, the same recorded speech goes to a one-shot batch request instead. start() resets
 * per-session state and posts recordAndRecognize, which reads the mic, gates audio through a
 * voice-activity detector and cuts speech into 200 ms frames. A single-thread scheduled executor
 * creates the session, opens the socket and sends one frame per interval once the socket is open.
 * Socket callbacks set volatile flags that the recording thread polls after capture ends, and
 * listener calls from worker threads are posted to the main looper.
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
import com.prironia.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * The realtime session URL comes from BuildConfig, trimmed; when it is blank, it is derived from
 * the batch proxy URL, so both clients can work from one configured proxy.
 */
internal class AndroidRealtimeCloudAsrSpeechInputEngine(
    context: Context,
    proxyUrl: String = BuildConfig.PRIRONIA_ASR_PROXY_URL,
    private val sessionClient: RealtimeAsrSessionClient = RealtimeAsrSessionClient(
        BuildConfig.PRIRONIA_ASR_REALTIME_SESSION_URL.trim().ifBlank {
            RealtimeAsrSessionUrl.fromBatchProxy(proxyUrl)
        }
    ),
    private val batchClient: CloudAsrProxyClient = CloudAsrProxyClient(proxyUrl),
    private val webSocketClient: OkHttpClient = OkHttpClient.Builder()
        .dns(Ipv4FirstDns)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
) : SpeechInputEngine {
    override val kind: SpeechEngineKind = SpeechEngineKind.CLOUD_ASR

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    // Guards frameBuffer, streamPumpScheduled and the reset and enqueue calls on dispatchQueue,
    // which the recording thread and the executor thread both touch.
    private val realtimeLock = Any()
    private val dispatchQueue = RealtimeFrameDispatchQueue(CLOUD_REALTIME_MAX_PENDING_FRAMES)
    // Holds leftover bytes shorter than one frame between calls to queueRealtimeBytes.
    private val frameBuffer = ByteArrayOutputStream()

    private var activeListener: SpeechInputListener? = null
    // This is a var because release() shuts the executor down and resetSession() builds a new one
    // for the next start().
    private var connectionExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "PrironiaRealtimeAsrSession").apply {
            isDaemon = true
        }
    }
    // Besides ownership of the capture loop, this field identifies the current session:
    // isSessionOver compares it with the thread that is asking.
    private var recordThread: HandlerThread? = null
    private var audioRecord: AudioRecord? = null
    private var webSocket: WebSocket? = null

    // The flags below are volatile because they are written and read across the recording thread,
    // the executor thread, OkHttp callback threads and the main thread.
    @Volatile
    private var recording = false

    @Volatile
    private var cancelled = false

    @Volatile
    private var realtimeReady = false

    @Volatile
    private var realtimeFailed = false

    @Volatile
    private var realtimeFinalDelivered = false
    // Set only under realtimeLock, so at most one pump task is pending at any time.
    private var streamPumpScheduled = false
    // Replaced in resetSession so no partial text carries over into the next session.
    private var accumulator = TencentRealtimeAsrAccumulator()

    // Availability depends only on the realtime session client being configured, even though the
    // batch client is used as a fallback.
    override fun isAvailable(): Boolean = sessionClient.isConfigured()

    @Synchronized
    override fun start(listener: SpeechInputListener) {
        // A second start() while a session is recording or its thread still exists is ignored.
        if (recording || recordThread != null) {
            return
        }
        if (!isAvailable()) {
            // This error is delivered directly on the caller's thread, not posted to the main
            // looper.
            listener.onError("在线语音识别未配置，请改用系统识别或文字输入")
            return
        }

        // State is reset before recording is set to true, so the capture loop never sees flags
        // left over from an earlier session.
        resetSession(listener)
        recording = true

        val thread = HandlerThread("PrironiaRealtimeAsrRecorder").also { it.start() }
        Handler(thread.looper).post {
            recordAndRecognize(listener)
        }
        // The thread is assigned after the post. recordAndRecognize only reads it through
        // synchronized methods, which wait for start() to return.
        recordThread = thread
    }

    @Synchronized
    override fun stop() {
        // With no session running, the listener is told it has stopped right away; otherwise only
        // the flag is cleared, and the capture loop exits and finishes normally.
        if (!recording && recordThread == null) {
            activeListener?.onStopped()
            return
        }
        recording = false
    }

    @Synchronized
    override fun release() {
        // cancelled is set first, so socket callbacks and failRealtime that race with teardown
        // stay silent.
        cancelled = true
        recording = false
        closeRealtimeSocket()
        stopRecorderOnly()
        recordThread?.quitSafely()
        recordThread = null
        activeListener = null
        // shutdownNow drops pending pump and session tasks; resetSession recreates the executor on
        // the next start().
        connectionExecutor.shutdownNow()
    }

    private fun resetSession(listener: SpeechInputListener) {
        activeListener = listener
        cancelled = false
        realtimeReady = false
        realtimeFailed = false
        realtimeFinalDelivered = false
        accumulator = TencentRealtimeAsrAccumulator()
        synchronized(realtimeLock) {
            dispatchQueue.reset()
            frameBuffer.reset()
            streamPumpScheduled = false
        }
        // This is needed because release() may have shut the executor down; without a new one,
        // openRealtimeSession would be rejected.
        if (connectionExecutor.isShutdown) {
            connectionExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "PrironiaRealtimeAsrSession").apply {
                isDaemon = true
            }
        }
        }
    }

    private fun recordAndRecognize(listener: SpeechInputListener) {
        var speechStarted = false
        var stoppedBecauseNoSpeech = false
        val speech = ByteArrayOutputStream()
        val preSpeech = ByteArrayOutputStream()
        var record: AudioRecord? = null
        try {
            val minBuffer = AudioRecord.getMinBufferSize(
                CLOUD_REALTIME_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize returns a negative error code when the configuration is
            // unsupported, so one frame of 6400 bytes is used instead.
            val bufferSize = if (minBuffer > 0) minBuffer else CLOUD_REALTIME_FRAME_BYTES
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                CLOUD_REALTIME_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(bufferSize * 2, CLOUD_REALTIME_FRAME_BYTES * 2)
            )
            audioRecord = record
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                mainHandler.post { listener.onError("麦克风初始化失败，请直接输入") }
                return
            }

            record.startRecording()
            mainHandler.post {
                listener.onReady()
                listener.onStatus("在线实时识别连接中")
            }

            // The session request runs on the executor, so capture starts without waiting for the
            // network; frames queue until the socket opens.
            openRealtimeSession(listener)

            // At least 2048 bytes per read, which is 64 ms at 16 kHz with 2 bytes per sample.
            val buffer = ByteArray(maxOf(bufferSize, 2048))
            val deadline = System.currentTimeMillis() + CLOUD_REALTIME_MAX_RECORDING_MS
            val vad = VoiceActivityDetector(
                startedAtMs = System.currentTimeMillis(),
                speechPeakThreshold = CLOUD_REALTIME_SPEECH_PEAK_THRESHOLD,
                requiredSpeechChunks = CLOUD_REALTIME_REQUIRED_SPEECH_CHUNKS,
                speechSilenceAutoStopMs = CLOUD_REALTIME_SILENCE_AUTO_STOP_MS,
                noSpeechAutoStopMs = CLOUD_REALTIME_NO_SPEECH_AUTO_STOP_MS
            )
            var maxPeak = 0
            while (recording && System.currentTimeMillis() < deadline) {
                // On API 23 and later, non-blocking reads let the loop recheck recording and the
                // deadline even when no audio is ready.
                val read = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                } else {
                    record.read(buffer, 0, buffer.size)
                }
                val nowMillis = System.currentTimeMillis()
                val decision = if (read <= 0) {
                    // An empty read still feeds a zero peak to the detector, so its silence and
                    // no-speech timers keep advancing.
                    Thread.sleep(CLOUD_EMPTY_READ_SLEEP_MS)
                    vad.observe(0, nowMillis)
                } else {
                    val chunk = buffer.copyOf(read)
                    val peak = Pcm16Normalizer.peakAmplitude(chunk)
                    maxPeak = maxOf(maxPeak, peak)
                    mainHandler.post { listener.onLevel(levelFromPeak(peak)) }
                    vad.observe(peak, nowMillis).also { chunkDecision ->
                        if (chunkDecision.speechStarted) {
                            // On the first chunk detected as speech, the buffered lead-in is
                            // flushed into both the batch copy and the realtime stream ahead of
                            // the chunk, so the start of the word is kept.
                            if (!speechStarted) {
                                speech.write(preSpeech.toByteArray())
                                queueRealtimeBytes(preSpeech.toByteArray())
                                preSpeech.reset()
                            }
                            speech.write(chunk)
                            queueRealtimeBytes(chunk)
                        } else {
                            // The cap is 16000 × 2 × 600 / 1000 = 19200 bytes, the last 600 ms
                            // before speech.
                            appendCappedPreSpeech(preSpeech, chunk, read, CLOUD_REALTIME_SAMPLE_RATE * CLOUD_BYTES_PER_SAMPLE * CLOUD_REALTIME_PRE_SPEECH_MS / 1000)
                        }
                    }
                }
                // This keeps the detector's latest decision, which the checks after the loop use.
                speechStarted = decision.speechStarted
                if (decision.shouldStopForSpeechSilence) {
                    break
                }
                if (decision.shouldStopForNoSpeech) {
                    stoppedBecauseNoSpeech = true
                    break
                }
            }
            // Cleared here because the loop can also end on the deadline or a detector stop, not
            // only through stop().
            recording = false
            if (isSessionOver()) {
                return
            }

            val realtimePcm = speech.toByteArray()
            if (stoppedBecauseNoSpeech || !speechStarted || realtimePcm.isEmpty()) {
                // The realtime part ends here: a session request still in flight opens no socket,
                // and closing an open one posts no failure status.
                cancelled = true
                closeRealtimeSocket()
                mainHandler.post {
                    listener.onLevel(0)
                    listener.onStatus("没有检测到说话声，可再说一次或直接输入")
                    listener.onStopped()
                }
                return
            }

            // The status shown depends on whether the socket is open and has not failed at this
            // moment; a later failure can still switch to the batch path below.
            mainHandler.post {
                listener.onLevel(0)
                listener.onStatus(
                    if (realtimeReady && !realtimeFailed) {
                        "录音已结束，正在确认实时文字"
                    } else {
                        "实时转写暂不可用，正在使用同一段录音识别"
                    }
                )
            }
            // This flushes the partial last frame and marks input finished, so the pump sends the
            // end message after the queued audio.
            finishRealtimeInput()
            val finalDeadline = System.currentTimeMillis() + CLOUD_REALTIME_FINAL_TIMEOUT_MS
            // Polls every 50 ms for up to 12 s, until a final result arrives or the realtime path
            // fails.
            while (!realtimeFinalDelivered && !realtimeFailed && System.currentTimeMillis() < finalDeadline) {
                Thread.sleep(50L)
            }
            // Without a final result, the realtime path is marked failed and its socket cancelled
            // before the batch request, so late socket messages are ignored.
            if (!realtimeFinalDelivered && !isSessionOver()) {
                realtimeFailed = true
                closeRealtimeSocket()
                // If this throws, for example on a blank transcript, the catch block below runs
                // the batch request once more with the same speech.
                fallbackToBatch(realtimePcm, listener)
            }
        } catch (error: Throwable) {
            Log.e(TAG_REALTIME, "Realtime cloud ASR failed", error)
            if (!isSessionOver()) {
                val pcm = speech.toByteArray()
                // Only speech captured after detection is sent; when there is none, the original
                // error is reported instead.
                if (pcm.isNotEmpty()) {
                    runCatching { fallbackToBatch(pcm, listener) }.onFailure { fallbackError ->
                        mainHandler.post {
                            listener.onError(fallbackError.message?.takeIf(String::isNotBlank) ?: "在线语音识别失败，请直接输入")
                        }
                    }
                } else {
                    mainHandler.post {
                        listener.onError(error.message?.takeIf(String::isNotBlank) ?: "在线语音识别失败，请直接输入")
                    }
                }
            }
        } finally {
            // This runs on every exit path, so the recorder is released and the thread ends even
            // after an error or cancellation. After a release(), a new start() may already own the
            // fields: only this session's are cleared, under the lock start() holds.
            synchronized(this) {
                val current = recordThread === Thread.currentThread()
                if (current) recording = false
                if (audioRecord === record) stopRecorderOnly()
                if (current) {
                    recordThread?.quitSafely()
                    recordThread = null
                }
            }
            speech.close()
            preSpeech.close()
            RealtimeAsrSessionPrewarmer.prewarmAsync()
        }
    }

    private fun openRealtimeSession(listener: SpeechInputListener) {
        // The recording thread is captured here because isSessionOver runs on the executor thread,
        // where the current thread would never equal recordThread.
        val sessionThread = Thread.currentThread()
        connectionExecutor.execute {
            val sessionStartedAt = System.currentTimeMillis()
            try {
                Log.i(TAG_REALTIME, "Realtime session request starting")
                val session = sessionClient.create()
                Log.i(TAG_REALTIME, "Realtime session created elapsedMs=${System.currentTimeMillis() - sessionStartedAt}")
                // Session creation can outlast recording. If the session was cancelled, already
                // failed or is over (a new start() may have reset both flags), no socket is opened.
                if (realtimeFailed || isSessionOver(sessionThread)) {
                    return@execute
                }
                val request = Request.Builder().url(session.websocketUrl).build()
                // The socket is assigned from the executor thread; closeRealtimeSocket and the
                // pump read it from other threads.
                webSocket = webSocketClient.newWebSocket(
                    request,
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            realtimeReady = true
                            Log.i(TAG_REALTIME, "Realtime websocket opened elapsedMs=${System.currentTimeMillis() - sessionStartedAt}")
                            mainHandler.post {
                                listener.onStatus("在线实时识别中")
                            }
                            // Starts sending the frames that queued while the session and socket
                            // were being set up.
                            scheduleRealtimePump(0)
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            // The return in onFailure leaves onMessage, so a parse error sends no
                            // partial or final text.
                            runCatching { accumulator.accept(text) }
                                .onFailure {
                                    failRealtime("实时识别结果解析失败", listener)
                                    return
                                }
                                .onSuccess { update ->
                                    if (update.errorMessage.isNotBlank()) {
                                        failRealtime(update.errorMessage, listener)
                                        return@onSuccess
                                    }
                                    if (update.displayText.isNotBlank() && !update.isFinal) {
                                        Log.d(TAG_REALTIME, "Realtime partial received textLength=${update.displayText.length}")
                                        mainHandler.post {
                                            listener.onPartial(update.displayText)
                                        }
                                    }
                                    // A final update with blank text counts as a realtime failure,
                                    // so the recording thread falls back to batch recognition.
                                    if (update.isFinal) {
                                        if (update.finalText.isBlank()) {
                                            failRealtime("实时识别没有返回文字", listener)
                                        } else {
                                            // Set before the post, so the recording thread's poll
                                            // loop stops and later close callbacks do not report
                                            // failure.
                                            realtimeFinalDelivered = true
                                            Log.i(TAG_REALTIME, "Realtime final received textLength=${update.finalText.length}")
                                            mainHandler.post {
                                                listener.onFinal(update.finalText)
                                            }
                                        }
                                    }
                                }
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // Echoes the server's close handshake so the socket reaches onClosed.
                            webSocket.close(code, reason)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            // A close after a final result, or after cancellation, is normal and
                            // reports nothing.
                            if (!realtimeFinalDelivered && !cancelled) {
                                failRealtime(reason.ifBlank { "实时连接已关闭" }, listener)
                            }
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            failRealtime(t.message ?: "实时连接失败", listener)
                        }
                    }
                )
            } catch (error: Throwable) {
                failRealtime(error.message ?: "实时会话创建失败", listener)
            }
        }
    }

    private fun failRealtime(message: String, listener: SpeechInputListener) {
        // Failures after a final result or cancellation are ignored, so a normal close or teardown
        // does not switch the status to the fallback message.
        if (realtimeFinalDelivered || cancelled) {
            return
        }
        realtimeFailed = true
        // Clearing realtimeReady also stops the pump: both scheduleRealtimePump and
        // dispatchNextRealtimeFrame check it.
        realtimeReady = false
        Log.w(TAG_REALTIME, "Realtime ASR unavailable: $message")
        mainHandler.post {
            listener.onStatus("实时转写暂不可用，录音结束后自动识别")
        }
    }

    private fun queueRealtimeBytes(bytes: ByteArray) {
        // Once realtime has failed, audio is no longer buffered for the socket; the batch copy in
        // recordAndRecognize keeps growing.
        if (bytes.isEmpty() || realtimeFailed) {
            return
        }
        synchronized(realtimeLock) {
            frameBuffer.write(bytes)
            val buffered = frameBuffer.toByteArray()
            frameBuffer.reset()
            var offset = 0
            // Cuts the buffered bytes into 6400-byte frames (200 ms of audio) and keeps the rest.
            // For example, 1000 leftover bytes plus a 7000-byte chunk give one frame and 1600
            // bytes carried over.
            while (buffered.size - offset >= CLOUD_REALTIME_FRAME_BYTES) {
                val next = offset + CLOUD_REALTIME_FRAME_BYTES
                queueOrSendFrame(buffered.copyOfRange(offset, next))
                offset = next
            }
            if (offset < buffered.size) {
                frameBuffer.write(buffered, offset, buffered.size - offset)
            }
        }
    }

    private fun queueOrSendFrame(frame: ByteArray) {
        // When the queue refuses a frame, realtime is marked failed. At 75 frames of 200 ms, that
        // is the 15000 ms the log line reports.
        if (!dispatchQueue.enqueue(frame)) {
            realtimeFailed = true
            Log.w(TAG_REALTIME, "Realtime pending audio exceeded 15000ms")
            return
        }
        // Before the socket opens, frames only accumulate; onOpen starts the pump.
        if (realtimeReady) {
            scheduleRealtimePump(0)
        }
    }

    private fun scheduleRealtimePump(delayMs: Long) {
        synchronized(realtimeLock) {
            if (streamPumpScheduled || realtimeFailed || cancelled || !realtimeReady) {
                return
            }
            streamPumpScheduled = true
        }
        // Scheduled outside the lock. If the executor was shut down by release(), this call can
        // throw.
        connectionExecutor.schedule(Runnable { dispatchNextRealtimeFrame() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun dispatchNextRealtimeFrame() {
        synchronized(realtimeLock) {
            // The flag is cleared first so the send below can schedule the next run.
            streamPumpScheduled = false
        }
        if (realtimeFailed || cancelled || !realtimeReady) {
            return
        }
        val currentSocket = webSocket ?: return
        when (val next = dispatchQueue.next()) {
            is RealtimeFrameDispatch.Audio -> {
                if (!currentSocket.send(next.bytes.toByteString())) {
                    realtimeFailed = true
                    return
                }
                // Sending one 200 ms frame every 200 ms paces the upload at the rate the audio was
                // recorded.
                scheduleRealtimePump(CLOUD_REALTIME_FRAME_INTERVAL_MS)
            }
            RealtimeFrameDispatch.End -> {
                currentSocket.send(REALTIME_END_MESSAGE)
            }
            // Nothing is rescheduled here; a later queueOrSendFrame or finishRealtimeInput starts
            // the pump again.
            RealtimeFrameDispatch.Wait -> Unit
        }
    }

    private fun finishRealtimeInput() {
        synchronized(realtimeLock) {
            // The tail is sent even when shorter than one frame, so no audio is dropped.
            if (frameBuffer.size() > 0 && !realtimeFailed) {
                val tail = frameBuffer.toByteArray()
                queueOrSendFrame(tail)
                frameBuffer.reset()
            }
        }
        if (realtimeFailed) {
            return
        }
        dispatchQueue.markInputFinished()
        scheduleRealtimePump(0)
    }

    private fun fallbackToBatch(pcmBytes: ByteArray, listener: SpeechInputListener) {
        // The batch path trims and normalizes the PCM, then wraps it as 16 kHz WAV; the request
        // blocks the recording thread.
        val trimmed = Pcm16Normalizer.trimSilence(pcmBytes)
        val normalized = Pcm16Normalizer.normalize(trimmed)
        val wav = PcmWavEncoder.encode(normalized, CLOUD_REALTIME_SAMPLE_RATE)
        val transcript = batchClient.recognize(wav, CLOUD_REALTIME_SAMPLE_RATE, "wav").trim()
        // A release() during the request drops its result.
        if (isSessionOver()) return
        if (transcript.isBlank()) {
            // A blank transcript is thrown as an error, so the caller's catch block reports it.
            throw IllegalStateException("在线语音识别没有返回结果")
        }
        mainHandler.post {
            listener.onFinal(transcript)
        }
    }

    /**
     * True once the session recorded on [sessionThread] is cancelled or over, also after a new
     * start() has reset cancelled: recordThread is then no longer that thread. start() holds the
     * lock until it is set.
     */
    @Synchronized
    private fun isSessionOver(sessionThread: Thread = Thread.currentThread()): Boolean =
        cancelled || recordThread !== sessionThread

    private fun closeRealtimeSocket() {
        // cancel() drops the socket at once rather than sending a close handshake, so queued
        // frames and the end message are discarded.
        runCatching { webSocket?.cancel() }
        webSocket = null
    }

    // Synchronized because release() and the recording thread's finally block can both call this.
    @Synchronized
    private fun stopRecorderOnly() {
        audioRecord?.run {
            runCatching { stop() }
            runCatching { release() }
        }
        audioRecord = null
    }

    companion object {
        private const val TAG_REALTIME = "AndroidRealtimeAsr"
        private const val CLOUD_REALTIME_SAMPLE_RATE = 16_000
        private const val CLOUD_REALTIME_MAX_RECORDING_MS = 15_000L
        private const val CLOUD_REALTIME_SILENCE_AUTO_STOP_MS = 3_000L
        private const val CLOUD_REALTIME_NO_SPEECH_AUTO_STOP_MS = 5_000L
        private const val CLOUD_REALTIME_FINAL_TIMEOUT_MS = 12_000L
        private const val CLOUD_REALTIME_SPEECH_PEAK_THRESHOLD = 120
        private const val CLOUD_REALTIME_REQUIRED_SPEECH_CHUNKS = 5
        private const val CLOUD_REALTIME_FRAME_BYTES = 6_400
        private const val CLOUD_REALTIME_FRAME_INTERVAL_MS = 200L
        private const val CLOUD_REALTIME_PRE_SPEECH_MS = 600
        private const val CLOUD_REALTIME_MAX_PENDING_FRAMES = 75
        private const val CLOUD_EMPTY_READ_SLEEP_MS = 40L
        private const val CLOUD_BYTES_PER_SAMPLE = 2
        private const val REALTIME_END_MESSAGE = "{\"type\":\"end\"}"
        private const val SPEECH_LEVEL_DISPLAY_PEAK = 2_000

        /**
         * Maps a peak to a 0–100 meter level, with 2000 as full scale and any nonzero peak shown
         * as at least 8. For example, 500 gives 25, 50 gives 2 raised to 8, and 5000 is clamped to
         * 100.
         */
        private fun levelFromPeak(peak: Int): Int {
            val clampedPeak = peak.coerceIn(0, SPEECH_LEVEL_DISPLAY_PEAK)
            val level = (clampedPeak.toFloat() / SPEECH_LEVEL_DISPLAY_PEAK * 100f).toInt()
            return if (peak <= 0) {
                0
            } else {
                level.coerceAtLeast(8)
            }.coerceIn(0, 100)
        }

        // Keeps only the most recent capacityBytes of audio captured before speech starts.
        private fun appendCappedPreSpeech(buffer: ByteArrayOutputStream, chunk: ByteArray, readLength: Int, capacityBytes: Int) {
            // If one read is larger than the capacity, only its last capacityBytes bytes are kept.
            val length = readLength.coerceAtMost(capacityBytes)
            val existing = buffer.toByteArray()
            // For example, with capacity 19200, a full buffer and a 4096-byte read, the newest
            // 15104 existing bytes are kept, followed by the new chunk.
            val keep = (capacityBytes - length).coerceIn(0, existing.size)
            buffer.reset()
            if (keep > 0) {
                buffer.write(existing, existing.size - keep, keep)
            }
            if (length > 0) {
                // This copies the tail of the read, because length may be shorter than readLength.
                buffer.write(chunk, readLength - length, length)
            }
        }
    }
}
