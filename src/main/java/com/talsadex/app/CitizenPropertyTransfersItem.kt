/*
 * Renders a property's transfers as a titled section, built from the "transfers" rows of the
 * shared root JSON and six label-to-key pairs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyTransfersItem(
    private val rootState: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The From and To columns read principal ids from from_principal_id and to_principal_id,
        // and Registered reads registered_at.
        CitizenPropertyJsonSection(
            title = "Transfers",
            rows = propertyJsonRows(rootState.value, "transfers"),
            fields = listOf(
                "Transfer" to "transfer_id",
                "Type" to "transfer_type",
                "From" to "from_principal_id",
                "To" to "to_principal_id",
                "State" to "transfer_state",
                "Registered" to "registered_at"
            )
        )
    }
}
