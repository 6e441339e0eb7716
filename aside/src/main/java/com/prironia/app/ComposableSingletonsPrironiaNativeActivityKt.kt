/*
 * Holds two composable lambdas as singletons, each created once when this object initializes and
 * then read through its fields or getters.
 */
package com.prironia.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$PrironiaNativeActivityKt` {
    /**
     * Each lambda is wrapped with its own integer key and tracked set to false.
     */
    @JvmField
    var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1082395582,
        false,
        `ComposableSingletons$PrironiaNativeActivityKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    @JvmField
    var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1720121325,
        false,
        `ComposableSingletons$PrironiaNativeActivityKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Returns the field's current value, so any reassignment shows here.
     */
    internal fun getLambda_1(): Function2<Composer, Int, Unit> = lambda_1

    internal fun getLambda_2(): Function2<Composer, Int, Unit> = lambda_2
}
