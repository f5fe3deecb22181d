/*
 * Submits a rating and feedback for a transaction, then on success stores the business's freshly
 * fetched public profile in publicProfile and calls refresh with the shared states.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitFeedbackAction(
    username: String,
    transactionId: String,
    rating: Int,
    feedback: String,
    businessId: String,
    publicProfile: MutableState<JSONObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<CitizenBusinessWorkspace?>,
    directory: MutableState<List<CitizenBusinessDirectoryItem>>
) {
    // Only the submit call is caught, so a failure stores its message (or an empty string) in
    // error; an exception from profile or refresh inside onSuccess reaches the caller instead.
    runCatching { CitizenBusinessApi.submitFeedback(username, transactionId, rating, feedback) }.onSuccess {
        val profile = CitizenBusinessApi.profile(businessId)
        publicProfile.value = profile
        refresh(scope, loading, error, username, data, directory)
    }.onFailure { error.value = it.message ?: "" }
}
