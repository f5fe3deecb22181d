/*
 * Verifies a transaction against a receipt code and, on success, calls refresh and then stores the
 * business's freshly fetched public profile; a failed verification puts its message, or an empty
 * string, into error.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun verifyTransactionAction(
    username: String,
    transactionId: String,
    receiptCode: String,
    businessId: String,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<CitizenBusinessWorkspace?>,
    directory: MutableState<List<CitizenBusinessDirectoryItem>>,
    publicProfile: MutableState<JSONObject?>
) {
    runCatching { CitizenBusinessApi.verifyTransaction(username, transactionId, receiptCode) }.onSuccess {
        refresh(scope, loading, error, username, data, directory)
        // Here refresh is called before the profile fetch, the opposite order to the feedback
        // action; an exception from this fetch is outside runCatching and reaches the caller.
        val profile = CitizenBusinessApi.profile(businessId)
        publicProfile.value = profile
    }.onFailure { error.value = it.message ?: "" }
}
