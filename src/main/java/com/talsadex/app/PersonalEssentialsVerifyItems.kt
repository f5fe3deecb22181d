/*
 * Turns one JSON row into the title, subtitle and badge strings for a PersonalEssentialsCard.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.verifyItems(
    rows: List<JSONObject>,
    i: Int,
) {
    val r = rows[i]
    // Treats the "—" from stringOrDash as missing and tries name, then product_name, then
    // batch_code, so the title is "—" only if all three are missing.
    val title =
        stringOrDash(r, "name").takeIf { it != "—" }
            ?: stringOrDash(r, "product_name").takeIf { it != "—" }
            ?: stringOrDash(r, "batch_code")
    val sub =
        listOf(
            stringOrDash(r, "brand"),
            stringOrDash(r, "category"),
            stringOrDash(r, "essential_class"),
            stringOrDash(r, "entity_type"),
        ).filter { it != "—" }.joinToString(" · ")
    val badge =
        when {
            // A positive active_recalls count overrides status: 2 gives "RECALL", while 0 falls
            // through to status and then lot_state.
            r.has("active_recalls") && r.optInt("active_recalls") > 0 -> "RECALL"
            else -> stringOrDash(r, "status").takeIf { it != "—" } ?: stringOrDash(r, "lot_state")
        }
    PersonalEssentialsCard(title, sub, badge)
}
