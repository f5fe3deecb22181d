package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

/**
 * Shows one error line in the list, in the theme's error colour at 12sp, with msg exactly as
 * given.
 */
internal class FamilyErrorMessageItem(
    private val msg: String
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    public override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Skips the body when the masked change bits equal 16 and the composer permits skipping.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }

        // Both trace calls check isTraceInProgress, so nothing is recorded when tracing is off.
        if (isTraceInProgress()) {
            traceEventStart(33290180, `$changed`, -1, "com.talsadex.app.FamilyPeopleTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamilyDependants.kt:244)")
        }

        Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
