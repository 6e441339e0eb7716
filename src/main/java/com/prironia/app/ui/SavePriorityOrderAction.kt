/*
 * A callback that takes an edited engine priority list, which may hold nulls, saves it through
 * SpeechEnginePriorityStore and then confirms with a short toast.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prironia.app.speech.SpeechEngineOption
import com.prironia.app.speech.SpeechEnginePriorityStore

internal class SavePriorityOrderAction(
    private val appContext: Context,
    private val context: Context,
    private val speechPriorityOptions: MutableState<List<SpeechEngineOption?>>,
) : (List<SpeechEngineOption?>) -> Unit {
    override fun invoke(updated: List<SpeechEngineOption?>) {
        // The state takes the list that savePriorityOrder returns rather than the updated
        // argument, so the UI shows what the store produced.
        speechPriorityOptions.value = SpeechEnginePriorityStore.savePriorityOrder(appContext, updated)
        Toast.makeText(context, "识别引擎优先级已保存", Toast.LENGTH_SHORT).show()
    }
}
