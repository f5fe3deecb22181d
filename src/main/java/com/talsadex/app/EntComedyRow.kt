/*
 * Renders the comedy record at a given index of a JSON list as an EntRow, for a lazy list item.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class EntComedyRow(private val items: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // A blank line separates the premise from the factual boundary text, and the
        // classification is passed last.
        EntRow(row.text("title"), row.text("premise") + "\n\nFactual records: " + row.text("factual_boundary"), row.text("classification"))
    }
}
