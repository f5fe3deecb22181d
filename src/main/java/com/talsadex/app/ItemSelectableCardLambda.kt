/*
 * Renders the list item at a given index. It looks up the area JSON object by index and draws it
 * inside a full-width white Surface with 12 dp rounded corners. The Surface's content lambda
 * receives both the area and the shared selection state. The selection state is only passed
 * through here; only the inner content can read or change it. The index must lie within items, or
 * the lookup throws.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/* Item content for a lazy list: each area on a full-width white card that also sees the selection state */
class ItemSelectableCardLambda(
    private val items: List<JSONObject>,
    private val selectedState: MutableState<JSONObject?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits unset, this asks the composer whether scope changed
        // and records 0x4 if it did or 0x2 if not; the index bits follow the same pattern below.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skips only when both scope and index are marked unchanged and the composer allows
        // skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val area = this.items[index]
            composer.startReplaceGroup(-2101881303)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                content = rememberComposableLambda(1393025415, true, `CitizenWasteKt$CitizenWasteScreen$2$4$1$1$1`(area, this.selectedState)),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
