package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialCareCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size; any other value throws IndexOutOfBoundsException before
        // the card is built.
        val item = items[index]
        SocCard(
            soc(item, "placement_type"),
            "${soc(item, "placement_id")} · ${soc(item, "provider_id")}",
            soc(item, "placement_state"),
        )
    }
}
