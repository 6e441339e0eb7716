/*
 * Persists a three-slot speech engine priority list in the app's private shared preferences as one
 * comma-separated string, with empty slots written as a marker token. Reads fall back to
 * SpeechEnginePriority's default slots when the key is missing or blank; otherwise saved tokens
 * are parsed and passed through the same normalizeSlots step used on save. readPriorityOrder then
 * drops empty slots so callers get only engine kinds.
 */
package com.prironia.app.speech

import android.content.Context

object SpeechEnginePriorityStore {
    private const val PREFS_NAME = "prironia_prefs"
    private const val KEY_PRIORITY_ORDER = "speech_engine_priority_order"
    private const val NONE_TOKEN = "NONE"

    fun readPriorityOrder(context: Context): List<SpeechEngineKind> {
        return readPriorityOptions(context).filterNotNull().map { it.kind }
    }

    fun readPriorityOptions(context: Context): List<SpeechEngineOption?> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_PRIORITY_ORDER)) {
            return SpeechEnginePriority.defaultSlots()
        }
        val raw = prefs.getString(KEY_PRIORITY_ORDER, "").orEmpty()
        if (raw.isBlank()) return SpeechEnginePriority.defaultSlots()
        // Only the first three tokens are read, and blank or marker tokens become null slots
        // before normalization.
        val saved = raw.split(",")
            .take(3)
            .map { token ->
                token.trim()
                    .takeIf { it.isNotEmpty() && it != NONE_TOKEN }
                    ?.let(SpeechEngineOption::fromStoredName)
            }
        return SpeechEnginePriority.normalizeSlots(saved)
    }

    /**
     * The normalized list is both stored and returned, so callers can show exactly what was saved;
     * apply() updates memory at once and writes to disk in the background.
     */
    fun savePriorityOrder(context: Context, order: List<SpeechEngineOption?>): List<SpeechEngineOption?> {
        val normalized = SpeechEnginePriority.normalizeSlots(order)
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRIORITY_ORDER, normalized.joinToString(",") { it?.name ?: NONE_TOKEN })
            .apply()
        return normalized
    }
}
