/*
 * Builds three composable lambdas once, when the object initializes, so callers can share one
 * instance each instead of creating a new lambda on every recomposition. Each lambda is cast to
 * its plain function type.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambda instances used by the website protection screen.
@OptIn(ComposeCompilerApi::class)
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
object `ComposableSingletons$WebsiteProtectionScreenKt` {
    /**
     * Takes the composer and an Int of change flags. The constant is the group key the runtime
     * uses for this lambda, and false marks it as untracked. Its body emits nothing.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1338613740, false) { _: Composer, _: Int -> }
                as Function2<Composer, Int, Unit>

    /**
     * Receives RowScope first, so it fits row-scoped content slots.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1341763302, false) { _: RowScope, _: Composer, _: Int -> }
                as Function3<RowScope, Composer, Int, Unit>

    /**
     * Has the same shape as lambda_2 but a different key, so the runtime keeps them as separate
     * groups.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1662459560, false) { _: RowScope, _: Composer, _: Int -> }
                as Function3<RowScope, Composer, Int, Unit>
}
