/*
 * Sends the current action, text and label values for caseId. On success it clears the inputs and
 * calls reloadUnifiedCaseDetail; on failure it stores the message in error.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun unifiedCaseDetailSubmitAction(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    caseId: String,
    action: MutableState<String>,
    text: MutableState<String>,
    label: MutableState<String>,
    loading: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    sending.value = true
    runCatching {
        CitizenStateApi.caseAction(
            caseId,
            action.value,
            text.value,
            label.value
        )
    }.onSuccess {
        // The fields are cleared only on success, so a failed send keeps the user's input for a
        // retry; action is never reset.
        text.value = ""
        label.value = ""
        reloadUnifiedCaseDetail(scope, loading, caseId, data, error)
    }.onFailure { error.value = it.message.orEmpty() }
    sending.value = false
}
