/*
 * Draws the fixed "✓ 已完成" label inside a button's RowScope as a three-argument composable lambda
 * object, which the singleton holder wraps as lambda_1; it either emits the text or skips its
 * group on recomposition.
 */
package com.prironia.app.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.material3.Text
import kotlin.jvm.internal.Lambda

internal object TodayDoneButtonLabel : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(button: RowScope, composer: Composer, changed: Int) {
        // Emits the text when the changed bits masked with 0x51 differ from 16 or the composer is
        // not skipping; otherwise skipToGroupEnd keeps the previous output.
        if (changed and 0x51 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    428315888,
                    changed,
                    -1,
                    "com.prironia.app.ui.today.ComposableSingletons\$TodayReminderScreenKt.lambda-1.<anonymous> (TodayReminderScreen.kt:173)",
                )
            }
            Text(text = "✓ 已完成")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
