/*
 * Runs the diagnostics test for one speech engine option with the application context and returns
 * its text result.
 */
package com.prironia.app.ui

import android.content.Context
import com.prironia.app.speech.SpeechEngineDiagnostics
import com.prironia.app.speech.SpeechEngineOption

internal suspend fun runSpeechEngineTest(context: Context, option: SpeechEngineOption): String =
    SpeechEngineDiagnostics.test(context.applicationContext, option)
