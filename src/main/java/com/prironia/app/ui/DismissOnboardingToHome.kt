/*
 * Leaves onboarding and returns to the home route without touching the account revision, unlike
 * CompleteOnboardingToHome.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class DismissOnboardingToHome(
    private val onboardingInProgress: MutableState<Boolean>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onboardingInProgress.value = false
        selectedRoute.value = "home"
    }
}
