/*
 * Renders the claim record at a given index of a JSON list as an EntRow, taking the lazy item
 * scope and index that a lazy list item supplies.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class EntActivityClaimRow(private val items: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // The middle text joins amount, currency and finance reference, and the claim state is
        // passed as the third EntRow argument.
        EntRow(row.text("claim_type"), "${row.text("amount")} ${row.text("currency")} · Finance ref ${row.text("finance_reference")}", row.text("claim_state"))
    }
}
