/*
 * Sends a "select_offer" action for caseId with the chosen offer id, then calls
 * reloadUnifiedCaseDetail on success.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun unifiedCaseDetailSelectOffer(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    caseId: String,
    id: String?,
    loading: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    sending.value = true
    // A null id throws inside runCatching, so it goes to onFailure and sets error instead of
    // escaping.
    runCatching { CitizenStateApi.caseAction(caseId, "select_offer", offerId = id!!) }.onSuccess {
        reloadUnifiedCaseDetail(scope, loading, caseId, data, error)
    }.onFailure { error.value = it.message.orEmpty() }
    sending.value = false
}
