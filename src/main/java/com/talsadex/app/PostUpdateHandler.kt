package com.talsadex.app

import androidx.compose.runtime.snapshots.SnapshotStateList

// Replaces the post with the same id, if it is still in the list
internal class PostUpdateHandler(
    private val posts: SnapshotStateList<FeedPost>
) : (FeedPost) -> Unit {
    override fun invoke(updated: FeedPost) {
        // Matches by id only, and only the first match is replaced.
        val index = posts.indexOfFirst { it.id == updated.id }
        // A post removed in the meantime is not added back.
        if (index >= 0) posts[index] = updated
    }
}
