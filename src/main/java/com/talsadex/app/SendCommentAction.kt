/*
 * Posts a comment off the main thread, passes the returned post to onUpdated, reloads the comment
 * list and clears the draft. sendingComment is reset after either outcome.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.sendCommentAction(
    post: FeedPost,
    body: String,
    onUpdated: (FeedPost) -> Unit,
    comments: MutableState<List<FeedComment>>,
    commentText: MutableState<String>,
    onAction: (String) -> Unit,
    sendingComment: MutableState<Boolean>
) {
    runCatching { withContext(Dispatchers.IO) { SocialApi.comment(post.id, body) } }
        .onSuccess {
            onUpdated(it)
            // A failed reload is contained here, so the posted comment still counts as sent.
            runCatching { comments.value = withContext(Dispatchers.IO) { SocialApi.comments(post.id) } }
            // The draft is cleared only on success, so a failed send keeps the typed text for
            // another try.
            commentText.value = ""
        }
        .onFailure { onAction("Couldn't post comment") }
    sendingComment.value = false
}
