package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FamilySectionHeader(
    private val relation: String
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    public override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // When the masked change bits equal 16 and the composer allows skipping, the header keeps
        // its previous output.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }

        // Trace start and end are guarded by the same check.
        if (isTraceInProgress()) {
            traceEventStart(1290426079, `$changed`, -1, "com.talsadex.app.FamilyPeopleTab.<anonymous>.<anonymous>.<anonymous> (FamilyDependants.kt:168)")
        }

        // Any relation other than exactly "CHILD", including empty or unknown values, gets the
        // grandchildren title.
        val title: String = if (relation == "CHILD") "YOUR CHILDREN" else "YOUR GRANDCHILDREN"
        Text(title, color = Color(0xFF667085), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
