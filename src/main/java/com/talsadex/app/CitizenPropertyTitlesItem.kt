/*
 * Renders a property's titles as a titled section, giving CitizenPropertyJsonSection the "titles"
 * rows of the shared root JSON and five label-to-key pairs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Private at top level, so only this file can create it; it holds no state of its own beyond the
 * MutableState reference.
 */
private class CitizenPropertyTitlesItem(
    private val rootState: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Titles",
            rows = propertyJsonRows(rootState.value, "titles"),
            fields = listOf(
                "Title" to "title_number",
                "Type" to "title_type",
                "State" to "title_state",
                "Issued" to "issued_at",
                "Effective" to "effective_from"
            )
        )
    }
}
