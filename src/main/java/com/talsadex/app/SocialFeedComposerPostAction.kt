/*
 * Runs the composer's submit step as a suspend call. With a quote, it publishes on the IO
 * dispatcher and then resets the draft. Without one, it requests a quote review and stores the
 * result. Both paths share the composer's MutableState fields, and failures are turned into
 * messages rather than thrown.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onClick action for the Publish-feed-post button. Runs one of two coroutines:
 *   - Quote already present: publishes the post.
 *   - No quote yet: sends the draft for quote review.
 */
internal class SocialFeedComposerPostAction(
    private val quote: PostQuote?,
    private val text: MutableState<String>,
    private val postType: MutableState<String>,
    private val sourceLabel: MutableState<String>,
    private val eventEpoch: MutableState<Long?>,
    private val allegationSubject: MutableState<String>,
    private val allegedAct: MutableState<String>,
    private val authorAttested: MutableState<Boolean>,
    private val quoteState: MutableState<PostQuote?>,
    private val quoteError: MutableState<String?>,
    private val context: Context,
    private val location: MutableState<String>,
    private val image: MutableState<Uri?>,
    private val onPosted: (FeedPost) -> Unit,
    private val onExpanded: (Boolean) -> Unit,
    private val locationOpen: MutableState<Boolean>,
    private val onAction: (String) -> Unit,
    private val posting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The quote is fixed when the action is built, so this branch follows the quote captured
        // then, not quoteState's current value.
        if (quote != null) {
            runCatching {
                withContext(Dispatchers.IO) {
                    SocialFeedComposerPublishQuote(
                        context = context,
                        quote = quote,
                        text = text,
                        location = location,
                        image = image,
                        eventEpoch = eventEpoch,
                        sourceLabel = sourceLabel,
                        allegationSubject = allegationSubject,
                        allegedAct = allegedAct,
                        authorAttested = authorAttested,
                    )
                }
            }.onSuccess { post ->
                onPosted(post)
                // Clearing the draft fields after onPosted leaves the composer empty for the next
                // post; postType is kept as it was.
                text.value = ""
                location.value = ""
                locationOpen.value = false
                image.value = null
                eventEpoch.value = null
                sourceLabel.value = ""
                allegationSubject.value = ""
                allegedAct.value = ""
                authorAttested.value = false
                // With the quote dropped, the button goes back to its Review label for the next
                // draft.
                quoteState.value = null
                quoteError.value = null
                onExpanded(false)
            }.onFailure { onAction(it.message ?: "Couldn't publish post") }
        } else {
            // Review uses the same IO dispatcher and catches failures the same way; the exception
            // message, or a fallback, goes into quoteError.
            runCatching {
                withContext(Dispatchers.IO) {
                    SocialFeedComposerReviewQuote(
                        text = text,
                        postType = postType,
                        sourceLabel = sourceLabel,
                        eventEpoch = eventEpoch,
                        allegationSubject = allegationSubject,
                        allegedAct = allegedAct,
                        authorAttested = authorAttested,
                    )
                }
            }.onSuccess {
                quoteState.value = it
                // The reviewed quote's postType replaces the user's choice, so later steps see the
                // type the review returned.
                postType.value = it.postType
                quoteError.value = null
            }.onFailure { quoteError.value = it.message ?: "Couldn't review post" }
        }
        // Failures are caught, so this runs after either branch and either outcome and takes the
        // button out of its Reviewing… or Publishing… state.
        posting.value = false
    }
}
