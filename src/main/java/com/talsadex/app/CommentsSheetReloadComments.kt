/*
 * Fetches the post's comments again with the same call as the first load.
 */
package com.talsadex.app

internal suspend fun commentsSheetReloadComments(post: FeedPost): List<FeedComment> = SocialApi.comments(post.id)
