/*
 * Exposes two shared composable lambdas through static fields and matching getters: a row-scoped
 * one taken from AllRemindersDoneButtonLabel and a parameterless one from
 * ComposableSingletonsAllRemindersScreenKt2.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsAllRemindersScreenKt {

    /**
     * Because this is a var, assigning it changes what getLambda-1 returns from then on.
     */
    @JvmField
    var `lambda-1`: @Composable RowScope.() -> Unit = AllRemindersDoneButtonLabel.INSTANCE

    @JvmField
    var `lambda-2`: @Composable () -> Unit = ComposableSingletonsAllRemindersScreenKt2.INSTANCE

    internal fun `getLambda-1`(): @Composable RowScope.() -> Unit {
        return `lambda-1`
    }

    internal fun `getLambda-2`(): @Composable () -> Unit {
        return `lambda-2`
    }
}
