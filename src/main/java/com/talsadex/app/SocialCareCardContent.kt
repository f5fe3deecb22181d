/*
 * Renders one care placement row from the JSON object at the given list index by passing three
 * values to SocCard.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialCareCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        SocCard(
            item.soc("placement_type"),
            "${item.soc("placement_id")} · ${item.soc("provider_id")}",
            item.soc("placement_state"),
        )
    }
}
