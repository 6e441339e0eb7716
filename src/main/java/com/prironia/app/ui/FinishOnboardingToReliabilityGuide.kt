/*
 * Ends onboarding by clearing the in-progress flag, then sends the user to the "reliabilityGuide"
 * route.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class FinishOnboardingToReliabilityGuide(
    private val onboardingInProgress: MutableState<Boolean>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setOnboardingInProgress(onboardingInProgress, false)
        setSelectedRoute(selectedRoute, "reliabilityGuide")
    }
}
