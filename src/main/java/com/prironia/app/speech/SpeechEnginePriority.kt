/*
 * Keeps the user's engine fallback order in two shapes. One is a full list that always holds three
 * distinct options, padded from the default order. The other is three slots that may be empty.
 * Every edit and summary passes its input through the matching normalize function first.
 */
package com.prironia.app.speech

object SpeechEnginePriority {
    fun defaultOrder(): List<SpeechEngineOption> = listOf(
        SpeechEngineOption.ONLINE_API,
        SpeechEngineOption.SYSTEM_SPEECH,
        SpeechEngineOption.LOCAL_VOSK,
    )

    fun defaultOrderKinds(): List<SpeechEngineKind> = defaultOrder().map { it.kind }

    fun defaultSlots(): List<SpeechEngineOption?> = listOf(
        SpeechEngineOption.ONLINE_API,
        null,
        null,
    )

    fun defaultSlotKinds(): List<SpeechEngineKind> = defaultSlots().filterNotNull().map { it.kind }

    /**
     * Input keeps its first-seen order and the defaults fill the rest; [LOCAL_VOSK, LOCAL_VOSK]
     * becomes [LOCAL_VOSK, ONLINE_API, SYSTEM_SPEECH].
     */
    fun normalize(order: List<SpeechEngineOption>): List<SpeechEngineOption> {
        val result = LinkedHashSet<SpeechEngineOption>()
        order.forEach { result.add(it) }
        defaultOrder().forEach { result.add(it) }
        return result.take(3)
    }

    // Three slots; a repeated engine leaves its later slot empty.
    fun normalizeSlots(order: List<SpeechEngineOption?>): List<SpeechEngineOption?> {
        val result = MutableList<SpeechEngineOption?>(3) { null }
        val seen = LinkedHashSet<SpeechEngineOption>()
        order.take(3).forEachIndexed { index, option ->
            if (option == null || seen.add(option)) {
                result[index] = option
            }
        }
        return result
    }

    /**
     * Kinds with no option are dropped before normalizing.
     */
    fun normalizeKinds(order: List<SpeechEngineKind>): List<SpeechEngineKind> =
        normalize(order.mapNotNull { SpeechEngineOption.fromKind(it) }).map { it.kind }

    /**
     * Moves option to index, clamped to 0..2, and shifts the others; LOCAL_VOSK at 0 in the
     * default order gives [LOCAL_VOSK, ONLINE_API, SYSTEM_SPEECH].
     */
    fun replaceAt(order: List<SpeechEngineOption>, index: Int, option: SpeechEngineOption): List<SpeechEngineOption> {
        val current = normalize(order).toMutableList()
        current.remove(option)
        val insertAt = index.coerceIn(0, current.size)
        current.add(insertAt, option)
        return normalize(current)
    }

    /**
     * Clears any slot already holding option before placing it, so an engine moves rather than
     * repeats; a null option just empties the clamped slot.
     */
    fun replaceSlot(order: List<SpeechEngineOption?>, index: Int, option: SpeechEngineOption?): List<SpeechEngineOption?> {
        val current = normalizeSlots(order).toMutableList()
        for (slotIndex in current.indices) {
            if (current[slotIndex] == option && option != null) {
                current[slotIndex] = null
            }
        }
        current[index.coerceIn(0, current.lastIndex)] = option
        return normalizeSlots(current)
    }

    fun summary(order: List<SpeechEngineOption>): String =
        normalize(order).joinToString(" → ") { it.shortTitle }

    /**
     * Empty slots are skipped, and the fixed placeholder text is returned when none is chosen.
     */
    fun summarySlots(order: List<SpeechEngineOption?>): String =
        normalizeSlots(order).filterNotNull().joinToString(" → ") { it.shortTitle }.ifBlank { "未选择引擎" }
}
