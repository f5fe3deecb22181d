/*
 * Shows one filter chip per entry in types inside a horizontally scrolling row. The chip whose
 * label equals typeState's value is drawn as selected, and tapping a chip writes its label into
 * typeState.
 */
package com.talsadex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Scrollable filter-chip row for the report types. */
@Composable
fun LazyItemScope.TypeFilterRow(types: List<String>, typeState: MutableState<String>) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        types.forEach { t ->
            val cb = remember(t) { { typeState.value = t } }
            FilterChip(selected = typeState.value == t, onClick = cb, label = { Text(t) })
        }
    }
}
