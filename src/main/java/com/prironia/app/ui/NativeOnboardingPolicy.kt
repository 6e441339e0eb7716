/*
 * Chooses the start route: an existing session goes home; otherwise privacy, then the reliability
 * guide, must be done before the login overlay.
 */
package com.prironia.app.ui

object NativeOnboardingPolicy {
    fun initialRoute(
        privacyAccepted: Boolean,
        reliabilityGuideCompleted: Boolean,
        hasExistingSession: Boolean
    ): String {
        return when {
            hasExistingSession -> "home"
            !privacyAccepted -> "privacy"
            !reliabilityGuideCompleted -> "reliabilityGuide"
            else -> "loginOverlay"
        }
    }
}
