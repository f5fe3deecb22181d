/*
 * Renders a property's permits as a titled section from the "permits" rows of the root JSON, with
 * six label-to-key pairs that include the issued, expiry and completion timestamps.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyPermitsItem(
    private val rootState: MutableState<JSONObject?>
) {
    /**
     * Reads rootState.value on each composition, so the section follows whatever root JSONObject
     * the shared state holds at that moment, including null.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Permits",
            rows = propertyJsonRows(rootState.value, "permits"),
            fields = listOf(
                "Permit" to "permit_id",
                "Type" to "permit_type",
                "State" to "permit_state",
                "Issued" to "issued_at",
                "Expires" to "expires_at",
                "Completed" to "completed_at"
            )
        )
    }
}
