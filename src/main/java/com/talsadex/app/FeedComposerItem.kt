/*
 * Renders the feed composer card as a lazy list item, with its expanded flag held in the caller's
 * MutableState rather than local state. Toggling writes that state directly, and a created post is
 * prepended to the shared posts list.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
fun LazyItemScope.FeedComposerItem(
    onAction: (String) -> Unit,
    onOpenProfile: (String, String) -> Unit,
    composerDelegate: MutableState<Boolean>,
    posts: SnapshotStateList<FeedPost>
) {
    // Reading through the delegate subscribes this item to the flag, so it recomposes whenever the
    // flag changes.
    val expanded by composerDelegate
    // Without keys, remember keeps one lambda and the first composerDelegate it captured, giving
    // the card a stable callback.
    val onToggle = remember { { v: Boolean -> composerDelegate.value = v } }
    // New posts go to the top of the feed and close the composer
    val onPostCreated = remember {
        { post: FeedPost ->
            posts.add(0, post)
            composerDelegate.value = false
        }
    }
    FeedComposerCard(
        expanded = expanded,
        onExpandedChange = onToggle,
        onPostCreated = onPostCreated,
        onAction = onAction,
        onOpenProfile = onOpenProfile
    )
}
