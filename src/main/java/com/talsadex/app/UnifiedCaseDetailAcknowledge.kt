/*
 * Sends an "acknowledge" action for caseId and then calls reloadUnifiedCaseDetail, keeping sending
 * true for the whole call.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun unifiedCaseDetailAcknowledge(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    caseId: String,
    loading: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    sending.value = true
    runCatching { CitizenStateApi.caseAction(caseId, "acknowledge") }.onSuccess {
        reloadUnifiedCaseDetail(scope, loading, caseId, data, error)
    }.onFailure { error.value = it.message.orEmpty() }
    // This runs after success or failure, so sending never stays true.
    sending.value = false
}
