/*
 * Shows a property's ownership interests as a titled section, built from the "ownershipInterests"
 * rows of the root JSON; the section key is camelCase while every field key is snake_case.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyOwnershipInterestsItem(
    private val rootState: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Ownership interests",
            rows = propertyJsonRows(rootState.value, "ownershipInterests"),
            fields = listOf(
                "Owner" to "principal_id",
                "Type" to "interest_type",
                "Share" to "share_percent",
                "Title" to "title_id",
                "State" to "interest_state"
            )
        )
    }
}
