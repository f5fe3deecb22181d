/*
 * Renders a property record's encumbrances as a titled section, built from the "encumbrances" rows
 * of the shared root JSON and four label-to-key pairs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * A private top-level class, so only this file can construct it; the caller supplies and owns the
 * MutableState it reads.
 */
private class CitizenPropertyEncumbrancesItem(
    private val rootState: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Encumbrances",
            rows = propertyJsonRows(rootState.value, "encumbrances"),
            fields = listOf(
                "Type" to "encumbrance_type",
                "Holder" to "holder_principal_id",
                "Reference" to "reference_text",
                "State" to "encumbrance_state"
            )
        )
    }
}
