/*
 * Renders the documents part of a property record as a titled section, handing
 * CitizenPropertyJsonSection the "documents" rows of the root JSON and four label-to-key pairs.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CitizenPropertyDocumentsItem(
    private val rootState: MutableState<JSONObject?>
) {
    /**
     * Reading rootState.value during composition subscribes this item to the state, so replacing
     * the root JSONObject redraws the section; a null root is passed on unchanged.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        CitizenPropertyJsonSection(
            title = "Documents",
            rows = propertyJsonRows(rootState.value, "documents"),
            fields = listOf(
                "Document" to "document_type",
                "Reference" to "reference_text",
                "Verification" to "verification_state",
                "Issued" to "issued_at"
            )
        )
    }
}
