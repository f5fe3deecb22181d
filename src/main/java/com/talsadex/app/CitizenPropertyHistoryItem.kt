/*
 * Shows a property record's history as a titled section, reading the "history" rows of the root
 * JSON and pairing four labels with keys such as event_type and effective_at.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyHistoryItem(
    private val rootState: MutableState<JSONObject?>
) {
    /**
     * Needs a LazyItemScope receiver, so it can only be called where one is in scope, such as
     * inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "History",
            rows = propertyJsonRows(rootState.value, "history"),
            fields = listOf(
                "Event" to "event_type",
                "Object" to "object_id",
                "Case" to "case_id",
                "Effective" to "effective_at"
            )
        )
    }
}
