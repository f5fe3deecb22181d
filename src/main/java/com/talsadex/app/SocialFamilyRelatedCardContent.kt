/*
 * Renders one family relationship row from the JSON object at the given index, showing
 * relationship type, a related identifier and verification state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialFamilyRelatedCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The fallback matches only the exact dash character, so any other placeholder text is
        // shown unchanged.
        val item = items[index]
        SocCard(
            item.soc("relationship_type"),
            // Falls back to person_id when related_person_id is the dash placeholder
            item.soc("related_person_id").takeIf { it != "—" } ?: item.soc("person_id"),
            item.soc("verification_state"),
        )
    }
}
