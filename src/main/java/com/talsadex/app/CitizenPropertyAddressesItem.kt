/*
 * Renders a property record's addresses as a titled section in a lazy list, from the rows
 * propertyJsonRows takes for the "addresses" key of the shared root JSON and five label-to-key
 * pairs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyAddressesItem(
    private val rootState: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Addresses",
            rows = propertyJsonRows(rootState.value, "addresses"),
            fields = listOf(
                "Address" to "official_address",
                "Building" to "building_id",
                "Unit" to "unit_id",
                "Place" to "place_id",
                "State" to "address_state"
            )
        )
    }
}
