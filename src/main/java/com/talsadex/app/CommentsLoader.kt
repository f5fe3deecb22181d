/*
 * Fetches a post's comments from SocialApi by the post's id.
 */
package com.talsadex.app

private suspend fun loadComments(post: FeedPost): List<FeedComment> = SocialApi.comments(post.id)
