/*
 * Renders one case row from the JSON object at the given index, with service name, a joined detail
 * line and citizen status.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SocialCaseCardContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The detail line joins three values: case C, stage S and appeal A give "C · S · Review
        // A".
        SocCard(
            item.soc("service_name"),
            "${item.soc("case_id")} · ${item.soc("execution_stage")} · Review ${item.soc("review_appeal_state")}",
            item.soc("citizen_status"),
        )
    }
}
