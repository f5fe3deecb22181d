/*
 * Renders the row at an index as a full-width, rounded, clickable card that opens that entry's
 * profile by passing its id and name.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class EntryItemContent(
    private val items: List<DebtFollowEntry>,
    private val onOpenProfile: (Long, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws.
        val entry = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { onOpenProfile(entry.id, entry.name) },
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF7F8FA),
        ) { EntryCardContent(entry) }
    }
}
