package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class FamilyContributionItem(
    private val payload: FamilyPayload
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    public override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // When the masked change bits equal 16 and the composer allows skipping, the panel is not
        // re-emitted and the previous output stays.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }

        // Start and end are each guarded, so no trace event is recorded while tracing is off.
        if (isTraceInProgress()) {
            traceEventStart(1015914294, `$changed`, -1, "com.talsadex.app.FamilyPeopleTab.<anonymous>.<anonymous>.<anonymous> (FamilyDependants.kt:165)")
        }

        FamilyContributionPanel(payload.contribution)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
