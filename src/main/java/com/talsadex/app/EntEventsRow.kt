/*
 * Renders the event record at a given index of a JSON list as an EntRow, for a lazy list item.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class EntEventsRow(private val items: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // The body has three lines: type and place, then the start-to-end range, then the public
        // summary; the event state is passed as the third argument.
        EntRow(row.text("title"), row.text("event_type") + " · " + row.text("place_id") + "\n" + row.text("starts_at") + " → " + row.text("ends_at") + "\n" + row.text("public_summary"), row.text("event_state"))
    }
}
