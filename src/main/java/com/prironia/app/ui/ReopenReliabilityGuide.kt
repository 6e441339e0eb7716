/*
 * Clears the onboarding flag, then selects the "reliabilityGuide" route, the same steps taken when
 * onboarding finishes.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class ReopenReliabilityGuide(
    private val onboardingInProgress: MutableState<Boolean>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setOnboardingInProgress(onboardingInProgress, false)
        setSelectedRoute(selectedRoute, "reliabilityGuide")
    }
}
