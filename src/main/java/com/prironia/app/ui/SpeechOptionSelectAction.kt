/*
 * Stores an option and its callback as a no-argument function object, so invoking it passes that
 * option to onSelect.
 */
package com.prironia.app.ui

import com.prironia.app.speech.SpeechEngineOption

internal class SpeechOptionSelectAction(
    private val onSelect: (SpeechEngineOption) -> Unit,
    private val option: SpeechEngineOption,
) : () -> Unit {
    override fun invoke() {
        onSelect(option)
    }
}
