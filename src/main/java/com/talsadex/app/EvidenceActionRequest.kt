/*
 * Sends an attest, source or challenge request for a post, chosen by the action string, and
 * returns the API's post.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal suspend fun evidenceActionRequest(
    action: String,
    post: FeedPost,
    basisState: MutableState<String>,
    noteState: MutableState<String>,
    evidenceRefState: MutableState<String>,
    labelState: MutableState<String>,
    reasonState: MutableState<String>,
    ): FeedPost = when (action) {
        "attest" -> SocialApi.attest(post.id, basisState.value, noteState.value.trim(), evidenceRefState.value.trim())
        "source" -> SocialApi.addSource(post.id, labelState.value.trim(), evidenceRefState.value.trim())
        else -> SocialApi.challenge(post.id, reasonState.value.trim(), evidenceRefState.value.trim())
    }
