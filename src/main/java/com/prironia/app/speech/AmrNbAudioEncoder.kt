/*
 * Encodes 16-bit mono PCM at 8 kHz into an AMR-NB byte stream with a platform MediaCodec encoder,
 * and puts the AMR file header in front. One loop takes turns feeding input buffers and draining
 * output buffers. It ends when the encoder reports end of stream, or it throws once a five-second
 * deadline passes. The codec is stopped and released on every exit from the try block, including a
 * failure during configure.
 */
package com.prironia.app.speech

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.ByteArrayOutputStream

internal object AmrNbAudioEncoder {
    fun encode(pcm: ByteArray, sampleRate: Int): ByteArray {
        // Any other rate is rejected with IllegalArgumentException before a codec is created.
        require(sampleRate == 8_000) { "AMR-NB encoder requires 8 kHz PCM" }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB)
        val output = ByteArrayOutputStream()
        // AMR file magic header, followed by the raw encoded frames
        output.write("#!AMR\n".toByteArray(Charsets.US_ASCII))
        val bufferInfo = MediaCodec.BufferInfo()
        // The deadline covers configure, start and the whole feed and drain loop. Each dequeue
        // waits at most 10 ms, so the loop checks the deadline often.
        val deadline = System.currentTimeMillis() + 5_000
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, 12_200)
                // 320 bytes is 160 16-bit samples, which is 20 ms of audio at 8 kHz.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 320)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            var inputOffset = 0
            var inputDone = false
            var outputDone = false
            while (!outputDone && System.currentTimeMillis() < deadline) {
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                            ?: throw IllegalStateException("AMR 输入缓冲区不可用")
                        inputBuffer.clear()
                        // Empty input goes straight to the else branch, which still queues an
                        // end-of-stream buffer so the encoder can finish.
                        if (inputOffset < pcm.size) {
                            val length = minOf(inputBuffer.remaining(), pcm.size - inputOffset)
                            inputBuffer.put(pcm, inputOffset, length)
                            // The timestamp comes from the byte offset, taking two bytes per
                            // sample. For example, offset 3,200 at 8 kHz gives 3,200 * 1,000,000 /
                            // 16,000 = 200,000 µs.
                            val presentationTimeUs = inputOffset * 1_000_000L / (sampleRate * 2L)
                            inputOffset += length
                            // The last data buffer carries the end-of-stream flag itself, so no
                            // extra empty buffer is queued when the input runs out exactly.
                            val flags = if (inputOffset >= pcm.size) {
                                inputDone = true
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            } else {
                                0
                            }
                            codec.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, flags)
                        } else {
                            inputDone = true
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                inputOffset * 1_000_000L / (sampleRate * 2L),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                        }
                    }
                }
                // A negative index (no buffer ready yet, or a format change) is skipped, and the
                // loop tries again.
                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                if (outputIndex >= 0) {
                    // Codec-config buffers hold no frame data, so they are left out of the output.
                    if (bufferInfo.size > 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                            ?: throw IllegalStateException("AMR 输出缓冲区不可用")
                        // Position and limit are set so that only the valid region of the buffer
                        // is copied.
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        val encoded = ByteArray(bufferInfo.size)
                        outputBuffer.get(encoded)
                        output.write(encoded)
                    }
                    // This is checked even for empty buffers, because end of stream may come in a
                    // zero-size buffer.
                    outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(outputIndex, false)
                }
            }
            // This is reached only when the deadline ran out before end of stream.
            if (!outputDone) throw IllegalStateException("AMR 音频编码超时")
            return output.toByteArray()
        } finally {
            // stop() can throw if the codec never started, so runCatching keeps release() running.
            runCatching { codec.stop() }
            codec.release()
        }
    }
}
