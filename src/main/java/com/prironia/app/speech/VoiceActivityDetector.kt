/*
 * Decides, from per-chunk audio peak levels, when speech has begun and when recording should
 * auto-stop. Quiet peaks build an average noise floor that can raise the start threshold. Speech
 * starts after a run of loud-enough chunks arriving close together. After that, only peaks near
 * the loudest speech peak refresh the last-voice time, and silence past the limit requests a stop.
 * Timestamps passed to observe must share a clock with startedAtMs.
 */
package com.prironia.app.speech

import kotlin.math.max
import kotlin.math.roundToInt

class VoiceActivityDetector(
    private val startedAtMs: Long,
    private val speechPeakThreshold: Int,
    private val requiredSpeechChunks: Int,
    private val speechSilenceAutoStopMs: Long,
    private val noSpeechAutoStopMs: Long,
    private val candidateGapMs: Long = DEFAULT_CANDIDATE_GAP_MS,
    private val noiseCalibrationMs: Long = DEFAULT_NOISE_CALIBRATION_MS,
) {
    private var speechStarted = false
    private var lastVoiceAtMs = 0L
    private var strongestSpeechPeak = 0
    private var candidateSpeechChunks = 0
    private var lastCandidateAtMs = 0L
    private var noisePeakTotal = 0L
    private var noisePeakSamples = 0

    fun observe(peak: Int, nowMs: Long): VoiceActivityDecision {
        val elapsedMs = nowMs - startedAtMs
        val inNoiseCalibration = elapsedMs <= noiseCalibrationMs
        // Peaks at four times the base threshold count as speech even during calibration, so a
        // loud immediate start is not absorbed into the noise floor.
        val hasStrongSpeech = peak >= speechPeakThreshold * CALIBRATION_SPEECH_OVERRIDE_MULTIPLIER

        // During the initial calibration window, quieter peaks only feed the noise floor estimate.
        if (!speechStarted && inNoiseCalibration && !hasStrongSpeech) {
            recordNoisePeak(peak)
            return VoiceActivityDecision(
                speechStarted = false,
                shouldStopForNoSpeech = elapsedMs >= noSpeechAutoStopMs,
            )
        }

        val startThreshold = calibratedStartThreshold()
        if (!speechStarted && peak >= startThreshold) {
            // Chunks are consecutive only if each arrives within candidateGapMs of the previous
            // candidate; with the 700 ms default, candidates at 100 and 900 ms restart the count
            // at 1.
            candidateSpeechChunks = if (
                candidateSpeechChunks > 0 &&
                nowMs - lastCandidateAtMs <= candidateGapMs
            ) {
                candidateSpeechChunks + 1
            } else {
                1
            }
            lastCandidateAtMs = nowMs
            if (candidateSpeechChunks >= requiredSpeechChunks) {
                speechStarted = true
                strongestSpeechPeak = peak.coerceAtLeast(strongestSpeechPeak)
                lastVoiceAtMs = nowMs
            }
        } else if (!speechStarted && peak > 0 && peak < startThreshold) {
            // Sub-threshold peaks keep refining the noise floor until speech starts.
            recordNoisePeak(peak)
        }

        if (!speechStarted) {
            return VoiceActivityDecision(
                speechStarted = false,
                shouldStopForNoSpeech = nowMs - startedAtMs >= noSpeechAutoStopMs,
            )
        }

        // Quieter chunks leave lastVoiceAtMs unchanged, so the silence timer keeps running.
        if (peak >= continuationPeakThreshold()) {
            strongestSpeechPeak = peak.coerceAtLeast(strongestSpeechPeak)
            lastVoiceAtMs = nowMs
        }
        return VoiceActivityDecision(
            speechStarted = true,
            shouldStopForSpeechSilence = nowMs - lastVoiceAtMs >= speechSilenceAutoStopMs,
        )
    }

    private fun continuationPeakThreshold(): Int {
        // The larger of the start threshold and 12% of the loudest speech peak; a peak of 10000
        // gives 1200.
        return max(
            calibratedStartThreshold(),
            (strongestSpeechPeak * CONTINUATION_PEAK_RATIO).roundToInt(),
        )
    }

    private fun calibratedStartThreshold(): Int {
        if (noisePeakSamples == 0) return speechPeakThreshold
        val average = noisePeakTotal.toFloat() / noisePeakSamples
        // The threshold is raised to 2.2 times the average noise peak when that is higher; an
        // average of 500 gives max(base, 1100).
        return max(speechPeakThreshold, (average * NOISE_FLOOR_MULTIPLIER).roundToInt())
    }

    private fun recordNoisePeak(peak: Int) {
        // Zero or negative peaks are skipped, so silence never lowers the noise average.
        if (peak <= 0) return
        noisePeakTotal += peak.toLong()
        noisePeakSamples += 1
    }

    private companion object {
        private const val CONTINUATION_PEAK_RATIO = 0.12f
        private const val NOISE_FLOOR_MULTIPLIER = 2.2f
        private const val CALIBRATION_SPEECH_OVERRIDE_MULTIPLIER = 4
        private const val DEFAULT_CANDIDATE_GAP_MS = 700L
        private const val DEFAULT_NOISE_CALIBRATION_MS = 350L
    }
}
