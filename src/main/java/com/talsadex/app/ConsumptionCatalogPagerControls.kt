/*
 * Shows Previous and Next buttons that step a shared page number, counted from 1. Next is enabled
 * by comparing that page number against a shared item total. Both values are held in caller-owned
 * state, so the page change triggers recomposition wherever that state is read.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ConsumptionCatalogPagerControls(
    private val pageState: MutableIntState,
    private val totalState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With a total of 85, page 2 covers 80 items and Next stays enabled, while page 3 covers
        // 120 and disables it.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled on page 1, so this button never moves the page below 1.
            OutlinedButton(onClick = { pageState.intValue -= 1 }, enabled = pageState.intValue > 1, modifier = Modifier.weight(1f)) { Text("Previous page") }
            // Pages hold 40 items; a next page exists while the total exceeds the items shown so far.
            OutlinedButton(onClick = { pageState.intValue += 1 }, enabled = pageState.intValue * 40 < totalState.intValue, modifier = Modifier.weight(1f)) { Text("Next page") }
        }
    }
}
