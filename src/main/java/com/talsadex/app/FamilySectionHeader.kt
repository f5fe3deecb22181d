/*
 * Lazy-list header item that titles the family section according to the relation.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FamilySectionHeader(
    private val relation: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(`$this$item`: LazyItemScope) {
        // Only the exact value CHILD selects the children title; any other relation, including an
        // empty or lowercase one, shows the grandchildren title.
        val title: String = if (relation == "CHILD") "YOUR CHILDREN" else "YOUR GRANDCHILDREN"
        Text(title, color = Color(0xFF667085), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
