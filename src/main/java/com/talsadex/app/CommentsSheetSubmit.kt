/*
 * Sends a comment on the IO dispatcher; on success it passes on the returned post, reloads the
 * comment list and clears the input, and on failure shows a message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun commentsSheetSubmit(
    post: FeedPost,
    textState: MutableState<String>,
    onUpdated: (FeedPost) -> Unit,
    commentsState: MutableState<List<FeedComment>>,
    onAction: (String) -> Unit,
    sendingState: MutableState<Boolean>,
    ) {
    // The post request is caught here. The reload below is caught separately.
    val result = runCatching {
        withContext(Dispatchers.IO) { commentsSheetPostComment(post, textState) }
    }
    result.onSuccess {
        onUpdated(it)
        // A failed reload is ignored, so the old list stays shown.
        runCatching { withContext(Dispatchers.IO) { commentsSheetReloadComments(post) } }
            .onSuccess { commentsState.value = it }
        textState.value = ""
    }
    result.onFailure { onAction("Couldn't post comment") }
    // Reset after either outcome of the post request.
    sendingState.value = false
}
