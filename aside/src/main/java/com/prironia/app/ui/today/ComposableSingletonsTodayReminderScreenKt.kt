package com.prironia.app.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Singleton composable lambdas used by TodayReminderScreen.
 *
 * Using object vals so the same lambda instance is reused across recompositions
 * (avoids unnecessary recomposition of the lambda scope itself).
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsTodayReminderScreenKt {
    // ── button content: "✓ 已完成" label ──
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        428315888,
        false,
        TodayDoneButtonLabel,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Held in an object val so the same instance is reused across recompositions. Its key must
     * differ from lambda_1's, and each key pairs with one body.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1936424950,
        false,
        ComposableSingletonsTodayReminderScreenKt2,
    ) as Function2<Composer, Int, Unit>
}
