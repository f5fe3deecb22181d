/*
 * Emits one dropdown menu item per area JSON object. Each item's label is a remembered composable
 * built from that area. Clicking an item writes the area's jurisdiction_id and name into two
 * caller-supplied states and sets the expanded state to false, which hands the choice back to the
 * caller and closes the menu. An empty list renders no items.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/* Dropdown entries for choosing an area; picking one stores its jurisdiction and name and closes the menu */
internal class CitizenWasteDropdownContent(
    private val areas: List<JSONObject>,
    private val jurisdictionState: MutableState<String>,
    private val choiceNameState: MutableState<String>,
    private val expandedState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Skips the whole body, keeping the previous items, when the changed flags report nothing
        // new and the composer is in skipping mode.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1794047419, changed, -1, "com.talsadex.app.CitizenWasteScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CitizenWaste.kt:115)")
            }
            val items: Iterable<JSONObject> = this.areas
            val jurisdictionState: MutableState<String> = this.jurisdictionState
            val choiceNameState: MutableState<String> = this.choiceNameState
            val expandedState: MutableState<Boolean> = this.expandedState
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val area = iterator.next()
                val text = rememberComposableLambda(-1969223185, true, `CitizenWasteKt$CitizenWasteScreen$3$5$1$1$4$1$1`(area))
                // The replace group scopes the remembered click handler to this loop pass, so each
                // area gets its own slot; start and end must stay paired.
                composer.startReplaceGroup(99308094)
                val changedInstance = composer.changedInstance(area)
                var onClick = composer.rememberedValue()
                // The handler is rebuilt only when this area instance differs from the last
                // composition or nothing has been remembered yet. Otherwise the cached lambda is
                // reused, so DropdownMenuItem receives a stable onClick.
                if (changedInstance || onClick === Composer.Empty) {
                    onClick = {
                        jurisdictionState.value = area.optString("jurisdiction_id")
                        choiceNameState.value = area.optString("name")
                        expandedState.value = false
                    }
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                DropdownMenuItem(
                    text = text,
                    onClick = onClick as () -> Unit,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
