/*
 * Renders one family row from the JSON object at the given index: display name, relationship type
 * with dependant ID, and relationship state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialFamilyCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        SocCard(
            item.soc("display_name"),
            "${item.soc("relationship_type")} · ${item.soc("dependant_id")}",
            item.soc("relationship_state"),
        )
    }
}
