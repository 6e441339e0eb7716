/*
 * Processes little-endian signed 16-bit PCM byte arrays. Each function works independently and
 * returns the input array itself when nothing changes, or a new array otherwise. A trailing odd
 * byte is never read as a sample.
 */
package com.prironia.app.speech

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * PCM16 短语音预处理：去静音、弱语音增益、时长上限。
 */
object Pcm16Normalizer {
    private const val DEFAULT_SILENCE_THRESHOLD = 500  // PCM16 绝对值阈值，低于此值视为静音。
    private const val DEFAULT_PADDING_SAMPLES = 3_200  // 首尾静音保留样本数，用于平滑边界。
    private const val TARGET_PEAK = 12_000  // 目标峰值幅度，用于判断是否需要放大。
    private const val MAX_GAIN = 48.0  // 最大增益倍数。

    /** 计算 PCM16 峰值幅度（绝对值最大值）。 */
    fun peakAmplitude(pcm: ByteArray): Int {
        var peak = 0
        forEachSample(pcm) { _, sample ->
            val abs = kotlin.math.abs(sample.toInt())
            if (abs > peak) peak = abs
        }
        return peak
    }

    /** 压缩首尾静音，保留少量 padding。 */
    fun trimSilence(pcm: ByteArray, silenceThreshold: Int = DEFAULT_SILENCE_THRESHOLD, paddingSamples: Int = DEFAULT_PADDING_SAMPLES): ByteArray {
        val sampleCount = pcm.size / 2
        var firstVoiced = -1
        var lastVoiced = -1
        forEachSample(pcm) { offset, sample ->
            val index = offset / 2
            if (abs(sample.toInt()) >= silenceThreshold) {
                if (firstVoiced < 0) firstVoiced = index
                lastVoiced = index
            }
        }
        // When no sample reaches the threshold, the input is returned untouched rather than
        // emptied.
        if (firstVoiced < 0 || lastVoiced < 0) return pcm
        val start = (firstVoiced - paddingSamples).coerceAtLeast(0)
        // end is exclusive, hence the +1. Example: with 16000 samples, voice at 5000..9000 and
        // padding 3200, the result keeps samples 1800 until 12201, which is bytes 3600 until
        // 24402.
        val end = (lastVoiced + paddingSamples + 1).coerceAtMost(sampleCount)
        if (start == 0 && end == sampleCount) return pcm
        return pcm.copyOfRange(start * 2, end * 2)
    }

    /** 按峰值归一化到目标值；弱语音轻微放大，过强则不放大。 */
    fun normalize(pcm: ByteArray): ByteArray {
        val peak = peakAmplitude(pcm)
        if (peak <= 0 || peak >= TARGET_PEAK) return pcm
        // Example: peak 1000 gives gain 12.0. Peak 100 gives 120, which is capped to 48, so the
        // output peak is 4800.
        val gain = (TARGET_PEAK.toDouble() / peak).coerceAtMost(MAX_GAIN)
        if (gain <= 1.0) return pcm
        val out = pcm.copyOf()
        forEachSample(out) { offset, sample ->
            val scaled = (sample * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // The sample is written back low byte first, matching the little-endian input.
            out[offset] = (scaled and 0xFF).toByte()
            out[offset + 1] = ((scaled shr 8) and 0xFF).toByte()
        }
        return out
    }

    /** 限制最大录音时长。 */
    fun limitDuration(pcm: ByteArray, sampleRate: Int, bytesPerSample: Int, maxDurationMs: Int): ByteArray {
        if (sampleRate <= 0 || bytesPerSample <= 0 || maxDurationMs <= 0) return pcm
        // Long arithmetic keeps the product from overflowing. Example: 16000 Hz, 2 bytes and 30000
        // ms give 960000 bytes.
        val maxBytes = sampleRate.toLong() * bytesPerSample * maxDurationMs / 1000
        if (pcm.size <= maxBytes) return pcm
        // Rounds down to whole samples and keeps at least one sample. Example: 44100 Hz, 2 bytes
        // and 15 ms give 1323 bytes, aligned to 1322.
        val aligned = (maxBytes - (maxBytes % bytesPerSample)).toInt()
        return pcm.copyOfRange(0, aligned.coerceAtLeast(bytesPerSample))
    }

    private inline fun forEachSample(pcm: ByteArray, block: (offset: Int, value: Int) -> Unit) {
        var offset = 0
        while (offset + 1 < pcm.size) {
            val lo = pcm[offset].toInt() and 0xFF
            val hi = pcm[offset + 1].toInt()
            // The signed high byte, combined with the masked low byte and then narrowed by
            // toShort, yields the signed sample. Example: bytes 0x00 then 0x80 give -32768.
            val value = ((hi shl 8) or lo).toShort()
            block(offset, value.toInt())
            offset += 2
        }
    }
}
