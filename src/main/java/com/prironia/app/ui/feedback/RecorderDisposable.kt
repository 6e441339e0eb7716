/*
 * When the effect leaves composition, releases whichever recorder the ref holds at that moment,
 * not at creation.
 */
package com.prironia.app.ui.feedback

import androidx.compose.runtime.DisposableEffectResult

import com.prironia.app.ui.create.NativeVoiceRecorder

import kotlin.jvm.internal.Ref

private class RecorderDisposable(private val recorder: Ref.ObjectRef<NativeVoiceRecorder>) : DisposableEffectResult {
    override fun dispose() {
        recorder.element.release()
    }
}
