/*
 * Fetches the comment list for a post by its id from SocialApi.
 */
package com.talsadex.app

internal suspend fun commentsSheetLoadComments(post: FeedPost): List<FeedComment> = SocialApi.comments(post.id)
