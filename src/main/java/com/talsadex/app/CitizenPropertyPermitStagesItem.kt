/*
 * Renders the permit stages of a property record as a titled section, built from the
 * "permitStages" rows of the root JSON and four label-to-key pairs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyPermitStagesItem(
    private val rootState: MutableState<JSONObject?>
) {
    /**
     * Reading rootState.value here means a new root JSONObject recomposes this section; a null
     * value is forwarded to propertyJsonRows unchanged.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Permit stages",
            rows = propertyJsonRows(rootState.value, "permitStages"),
            fields = listOf(
                "Stage" to "stage_code",
                "Authority" to "authority_domain",
                "State" to "stage_state",
                "Evidence" to "evidence_reference"
            )
        )
    }
}
