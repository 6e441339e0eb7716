/*
 * Checks how the speech engine priority is saved and read back. The saved options keep empty slots
 * as null, while the engine order drops them and maps each option to its engine kind. With nothing
 * saved the order holds only the cloud engine, and a repeated engine keeps only its first slot.
 */
package com.prironia.app.speech

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.speech.SpeechEngineOption.LOCAL_VOSK
import com.prironia.app.speech.SpeechEngineOption.ONLINE_API
import com.prironia.app.speech.SpeechEngineOption.SYSTEM_SPEECH
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeechEnginePriorityStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun savedOrderIsReadBackWithEmptySlotsDropped() {
        SpeechEnginePriorityStore.savePriorityOrder(app, listOf(null, SYSTEM_SPEECH, LOCAL_VOSK))

        // The options keep the null slot in place; the order maps SYSTEM_SPEECH to
        // SYSTEM_ON_DEVICE and LOCAL_VOSK to VOSK_OFFLINE.
        assertEquals(listOf(null, SYSTEM_SPEECH, LOCAL_VOSK), SpeechEnginePriorityStore.readPriorityOptions(app))
        assertEquals(
            listOf(SpeechEngineKind.SYSTEM_ON_DEVICE, SpeechEngineKind.VOSK_OFFLINE),
            SpeechEnginePriorityStore.readPriorityOrder(app),
        )
    }

    @Test
    fun nothingSavedGivesTheOnlineEngineAndARepeatedEngineLeavesItsLaterSlotEmpty() {
        assertEquals(listOf(SpeechEngineKind.CLOUD_ASR), SpeechEnginePriorityStore.readPriorityOrder(app))

        // savePriorityOrder returns the list as stored, with the second LOCAL_VOSK turned into
        // null.
        val saved = SpeechEnginePriorityStore.savePriorityOrder(app, listOf(LOCAL_VOSK, LOCAL_VOSK, ONLINE_API))

        assertEquals(listOf(LOCAL_VOSK, null, ONLINE_API), saved)
        assertEquals(saved, SpeechEnginePriorityStore.readPriorityOptions(app))
    }
}
