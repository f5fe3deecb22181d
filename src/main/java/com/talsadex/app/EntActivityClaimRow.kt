package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Detail reads as amount, a space, currency, then " · Finance ref " and the reference.
 */
private class EntActivityClaimRow(private val items: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        EntRow(ent(row, "claim_type"), "${ent(row, "amount")} ${ent(row, "currency")} · Finance ref ${ent(row, "finance_reference")}", ent(row, "claim_state"))
    }
}
