/*
 * Builds a running transcript from Tencent realtime ASR JSON messages. Each result slice is stored
 * by its index. Interim slices go to partialSlices, and a settled slice goes to stableSlices and
 * removes the partial at the same index. The display text joins every index in ascending order and
 * prefers stable text. State builds up across accept calls, so a new transcript needs a new
 * instance.
 */
package com.prironia.app.speech

import org.json.JSONObject
import java.util.TreeMap

class TencentRealtimeAsrAccumulator {
    private val stableSlices = TreeMap<Int, String>()
    private val partialSlices = TreeMap<Int, String>()

    fun accept(message: String): TencentRealtimeAsrUpdate {
        // The JSONObject constructor throws JSONException when the message is malformed.
        val json = JSONObject(message)
        if (json.optInt("code", 0) != 0) {
            return TencentRealtimeAsrUpdate(
                displayText = currentDisplayText(),
                errorMessage = json.optString("message").ifBlank { "实时语音识别失败" }
            )
        }

        json.optJSONObject("result")?.let { result ->
            val index = result.optInt("index", 0)
            val text = result.optString("voice_text_str").trim()
            // Slice types 0 and 1 are interim text; type 2 replaces it with the settled text.
            when (result.optInt("slice_type", -1)) {
                // Blank interim text is ignored, which keeps any earlier partial at that index.
                // Stable slices are stored even when blank.
                0, 1 -> if (text.isNotBlank()) partialSlices[index] = text
                2 -> {
                    stableSlices[index] = text
                    partialSlices.remove(index)
                }
            }
        }

        val displayText = currentDisplayText()
        val isFinal = json.optInt("final", 0) == 1
        // With stable {0:"a"} and partial {1:"b"}, a final message returns finalText "a". If
        // nothing is stable yet, it falls back to the display text "b".
        val finalText = if (isFinal) currentStableText().ifBlank { displayText } else ""
        return TencentRealtimeAsrUpdate(
            displayText = displayText,
            finalText = finalText,
            isFinal = isFinal
        )
    }

    private fun currentDisplayText(): String {
        val indexes = sortedSetOf<Int>()
        indexes += stableSlices.keys
        indexes += partialSlices.keys
        // Example: with stable {0:"a"} and partial {0:"x", 1:"b"}, the stable "a" wins at index 0
        // and the result is "ab".
        return indexes.joinToString(separator = "") { stableSlices[it] ?: partialSlices[it].orEmpty() }
    }

    private fun currentStableText(): String {
        return stableSlices.values.joinToString(separator = "")
    }
}
