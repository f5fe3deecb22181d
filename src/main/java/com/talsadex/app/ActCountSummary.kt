/*
 * Renders a one-line caption for the current act list in small grey text, recomputing all three
 * counts from data on each recomposition.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class ActCountSummary(
    private val data: MutableState<List<CitizenAct>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val list = data.value
        val acts = list.size

        var indexed = 0
        // Sums the sections of every act, so three acts with 4, 0 and 2 sections give 6.
        for (a in list) indexed += a.sections

        val linked = list.count { it.services > 0 }

        val text = "$acts Acts \u00B7 $indexed indexed sections \u00B7 $linked linked to services"
        Text(text, fontSize = 11.sp, color = Color(0xFF69798B))
    }
}
