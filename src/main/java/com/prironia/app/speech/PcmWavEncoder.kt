/*
 * Builds a 44-byte RIFF/WAVE header for mono 16-bit PCM and appends the raw samples after it.
 * Every multi-byte field is little-endian, which is what the two helper extensions write.
 */
package com.prironia.app.speech

import java.io.ByteArrayOutputStream

internal object PcmWavEncoder {
    /** 将单声道 16-bit PCM 编码为 WAV。 */
    fun encode(pcm: ByteArray, sampleRate: Int): ByteArray {
        val output = ByteArrayOutputStream(pcm.size + 44)
        output.write("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
        // data.
        output.writeIntLE(36 + pcm.size)
        output.write("WAVE".toByteArray(Charsets.US_ASCII))
        output.write("fmt ".toByteArray(Charsets.US_ASCII))
        output.writeIntLE(16)
        // Format tag 1 marks plain PCM, followed by a channel count of 1.
        output.writeShortLE(1)
        output.writeShortLE(1)
        output.writeIntLE(sampleRate)
        // Byte rate is sampleRate × 1 channel × 2 bytes, for example 32000 at 16000 Hz. Block
        // align 2 and 16 bits per sample follow.
        output.writeIntLE(sampleRate * 2)
        output.writeShortLE(2)
        output.writeShortLE(16)
        output.write("data".toByteArray(Charsets.US_ASCII))
        output.writeIntLE(pcm.size)
        output.write(pcm)
        return output.toByteArray()
    }

    private fun ByteArrayOutputStream.writeIntLE(value: Int) {
        repeat(4) { index -> write((value ushr (index * 8)) and 0xFF) }
    }

    private fun ByteArrayOutputStream.writeShortLE(value: Int) {
        repeat(2) { index -> write((value ushr (index * 8)) and 0xFF) }
    }
}
