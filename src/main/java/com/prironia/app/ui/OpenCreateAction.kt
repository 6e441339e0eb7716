/*
 * Adapts openCreate into a no-argument callback; it passes the edit target, the initial text and
 * the route state holders themselves, so openCreate can write to all three.
 */
package com.prironia.app.ui

import androidx.compose.runtime.MutableState

import com.prironia.app.ui.create.ReminderEditTarget

internal class OpenCreateAction(
    private val editTarget: MutableState<ReminderEditTarget?>,
    private val createInitialText: MutableState<String>,
    private val selectedRoute: MutableState<String>,
) : () -> Unit {
    override fun invoke() = openCreate(editTarget, createInitialText, selectedRoute)
}
