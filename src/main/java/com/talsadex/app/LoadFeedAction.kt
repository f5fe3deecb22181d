/*
 * A suspending entry point that passes the loading, error and posts states to loadFeed unchanged.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun loadFeedAction(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    posts: SnapshotStateList<FeedPost>
) {
    loadFeed(loading, error, posts)
}
