/*
 * Posts the trimmed input text as a comment and returns the API's post.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal suspend fun commentsSheetPostComment(post: FeedPost, textState: MutableState<String>): FeedPost = SocialApi.comment(post.id, textState.value.trim())
