/*
 * Ends onboarding and shows home, bumping the account revision so readers of that state see a new
 * value.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

internal class CompleteOnboardingToHome(
    private val accountRevision: MutableState<Int>,
    private val onboardingInProgress: MutableState<Boolean>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Plain Int addition, so past Int.MAX_VALUE it wraps to Int.MIN_VALUE.
        accountRevision.value = accountRevision.value + 1
        onboardingInProgress.value = false
        selectedRoute.value = "home"
    }
}
