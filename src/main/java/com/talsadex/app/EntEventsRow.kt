package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class EntEventsRow(private val items: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Three detail lines: type · place, then start → end, then public_summary; event_state is
        // passed separately.
        EntRow(ent(row, "title"), ent(row, "event_type") + " · " + ent(row, "place_id") + "\n" + ent(row, "starts_at") + " → " + ent(row, "ends_at") + "\n" + ent(row, "public_summary"), ent(row, "event_state"))
    }
}
