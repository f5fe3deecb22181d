package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialFamilyRelatedCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only an exact "—" match triggers the fallback; any other related_person_id value, blank
        // included, is shown unchanged.
        SocCard(
            soc(item, "relationship_type"),
            // Falls back to person_id when related_person_id is the dash placeholder
            soc(item, "related_person_id").takeIf { it != "—" } ?: soc(item, "person_id"),
            soc(item, "verification_state"),
        )
    }
}
