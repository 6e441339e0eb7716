/*
 * Handles the privacy-accept click. It records the acceptance, starts the offline model download,
 * and enters onboarding at the reliability guide by writing the shared route and onboarding
 * states.
 */
package com.prironia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class AcceptPrivacyAndStartDownload(
    private val appContext: Context,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val offlineModelStatus: MutableState<String>,
    private val onboardingInProgress: MutableState<Boolean>,
    private val selectedRoute: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        NativeOnboardingStateStore.acceptPrivacy(appContext)
        downloadOfflineModel(context, coroutineScope, offlineModelStatus)
        // Setting this flag makes FinishReliabilityGuide continue onboarding instead of just
        // returning home.
        onboardingInProgress.value = true
        selectedRoute.value = "reliabilityGuide"
    }
}
