/*
 * Stores the two onboarding flags in private shared preferences and passes them to
 * NativeOnboardingPolicy to pick the start route. The flags only move from false to true here, so
 * once set, that step is skipped on later launches. Each method goes through the application
 * context, so any Context can be passed.
 */
package com.prironia.app.ui

import android.content.Context

object NativeOnboardingStateStore {
    private const val PREFS_NAME = "prironia_prefs"
    private const val KEY_PRIVACY_ACCEPTED = "native_privacy_accepted"
    private const val KEY_RELIABILITY_GUIDE_COMPLETED = "native_reliability_guide_completed"

    fun initialRoute(context: Context, hasExistingSession: Boolean): String {
        // Missing keys read as false, so a fresh install without a session starts at privacy.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return NativeOnboardingPolicy.initialRoute(
            privacyAccepted = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false),
            reliabilityGuideCompleted = prefs.getBoolean(KEY_RELIABILITY_GUIDE_COMPLETED, false),
            hasExistingSession = hasExistingSession
        )
    }

    fun acceptPrivacy(context: Context) {
        // apply() writes to disk asynchronously, but the in-memory values change at once, so a
        // following initialRoute call already sees true.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PRIVACY_ACCEPTED, true)
            .apply()
    }

    fun completeReliabilityGuide(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_RELIABILITY_GUIDE_COMPLETED, true)
            .apply()
    }
}
