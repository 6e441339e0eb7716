/*
 * Finishes the reliability guide. During onboarding it records completion and routes to the login
 * overlay or home depending on the session. Outside onboarding it just returns home.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prironia.app.nativeops.NativeAuthSessionStore

internal class FinishReliabilityGuide(
    private val appContext: Context,
    private val onboardingInProgress: MutableState<Boolean>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (onboardingInProgress.value) {
            NativeOnboardingStateStore.completeReliabilityGuide(appContext)
            // Without a signed-in session onboarding continues with the login overlay.
            selectedRoute.value = if (NativeAuthSessionStore.current(appContext) == null) {
                "loginOverlay"
            } else {
                // Onboarding ends only once a session exists, and the flag is cleared before the
                // route is assigned.
                onboardingInProgress.value = false
                "home"
            }
        } else {
            // Outside onboarding nothing is recorded in the onboarding store.
            selectedRoute.value = "home"
        }
    }
}
