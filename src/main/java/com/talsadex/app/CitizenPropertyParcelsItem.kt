/*
 * Renders a property record's parcels as a titled section, passing the "parcels" rows of the
 * shared root JSON and five label-to-key pairs to CitizenPropertyJsonSection.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyParcelsItem(
    private val rootState: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Parcels",
            rows = propertyJsonRows(rootState.value, "parcels"),
            fields = listOf(
                "Parcel" to "cadastral_ref",
                "Area m²" to "land_area_sqm",
                "Zoning" to "zoning_class",
                "Use" to "land_use",
                "State" to "parcel_state"
            )
        )
    }
}
