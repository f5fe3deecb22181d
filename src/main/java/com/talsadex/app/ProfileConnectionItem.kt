/*
 * Renders the entry at a given index as a full-width, rounded, clickable card. A click passes the
 * entry's target user id and name to onOpenProfile. ProfileConnectionContent draws the card body
 * and receives the requiredUsers set held by this class, so every index this instance renders sees
 * the same mutable set.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class ProfileConnectionItem(
    private val items: List<ProfileConnectionEntry>,
    private val onOpenProfile: (Long, String?) -> Unit,
    private val requiredUsers: MutableSet<Long>,
) {
    /**
     * Runs inside a lazy list item; the index must lie within items, or the lookup throws.
     */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // 1. Grab the item once
        val item = items[index]

        // 2. Remember the click action.
        // It only updates if onOpenProfile or item changes.
        val onClick = remember(onOpenProfile, item) {
            { onOpenProfile(item.targetUserId, item.targetName) }
        }

        // 3. Render the card
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF7F8FA)
        ) {
            // The set is passed without copying, so changes made through it are shared across
            // cards.
            ProfileConnectionContent(
                entry = item,
                requiredUsers = requiredUsers
            )
        }
    }
}
