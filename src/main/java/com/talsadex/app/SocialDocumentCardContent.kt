/*
 * Renders one document row from the JSON object at the given index: label, evidence type with case
 * ID, and verification state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialDocumentCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws instead of rendering a card.
        val item = items[index]
        SocCard(
            item.soc("label"),
            "${item.soc("evidence_type")} · ${item.soc("case_id")}",
            item.soc("verification_state"),
        )
    }
}
