/*
 * Draws one post card for a lazy list index, taking the post from items and passing the caller's
 * navigation and action callbacks through to the card. Edits made in a card are written back into
 * the shared posts list by id.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ItemContentLambda(
    private val items: List<FeedPost>,
    private val onAction: (String) -> Unit,
    private val onOpenProfile: (String, String) -> Unit,
    private val onOpenReputation: (String) -> Unit,
    private val posts: SnapshotStateList<FeedPost>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Without keys, the handler is built once per item and keeps the first posts list it saw.
        val onPostUpdated = remember { PostUpdateHandler(posts) }
        SocialPostCard(
            post = items[index],
            onPostUpdated = onPostUpdated,
            onAction = onAction,
            onOpenProfile = onOpenProfile,
            onOpenReputation = onOpenReputation
        )
    }
}
