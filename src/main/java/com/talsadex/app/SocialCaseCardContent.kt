package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialCaseCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Subtitle joins three fields with " · " and prefixes the appeal state with the literal
        // word Review.
        SocCard(
            soc(item, "service_name"),
            "${soc(item, "case_id")} · ${soc(item, "execution_stage")} · Review ${soc(item, "review_appeal_state")}",
            soc(item, "citizen_status"),
        )
    }
}
