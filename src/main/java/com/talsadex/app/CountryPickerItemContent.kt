/*
 * Renders one country row in a picker list, with the country name filling the row and a bold check
 * mark when its code equals selectedCode. Tapping anywhere on the row passes that country to
 * onSelect.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CountryPickerItemContent(
    private val items: List<CountryChoice>,
    private val onSelect: (CountryChoice) -> Unit,
    private val selectedCode: String,
) {
    @Composable
    fun Item(lazyItemScope: LazyItemScope, index: Int) {
        // This throws if the index is outside items.
        val c = items[index]
        // The lambda is remembered by onSelect and country, so it is rebuilt only when either of
        // them changes, not on every recomposition.
        val selectClick: () -> Unit = remember(onSelect, c) { { onSelect(c) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = selectClick)
                .padding(horizontal = 4.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(c.name, modifier = Modifier.weight(1f), fontSize = 13.sp)
            if (c.code == selectedCode) Text("✓", fontWeight = FontWeight.Bold)
        }
    }
}
