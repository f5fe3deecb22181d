/*
 * Renders the scope record at a given index of a JSON list as an EntRow, for a lazy list item.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class EntActivityScopeRow(private val items: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // The start and end values are joined with an arrow, and the exclusion state becomes the
        // third argument.
        EntRow(row.text("scope_type"), row.text("starts_at") + " → " + row.text("ends_at"), row.text("exclusion_state"))
    }
}
