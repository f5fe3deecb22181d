/*
 * Click handler that sends the typed reply for the selected report through the punctuality_respond
 * call on a coroutine. Success clears the selection and draft, reports a message and reloads the
 * reports; failure shows the exception message.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ReplySubmitAction(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val replyIdState: MutableState<String>,
    private val replyState: MutableState<String>,
    private val onAction: (String) -> Unit,
    private val reportsState: MutableState<List<JSONObject>>
) : () -> Unit by {
        /**
         * Set before launching, so the UI shows busy and drops the old error at once.
         */
        busyState.value = true
        errorState.value = ""
        scope.launch {
            runCatching {
                PunctualityApi.call(
                    "punctuality_respond",
                    JSONObject()
                        .put("report_id", replyIdState.value)
                        .put("response_note", replyState.value)
                )
            }.onSuccess {
                replyIdState.value = ""
                replyState.value = ""
                onAction("Response recorded")
                reloadReports(scope, busyState, reportsState, errorState)
            }.onFailure {
                errorState.value = it.message.orEmpty()
            }
            // Runs after success or failure, so busy is cleared either way.
            busyState.value = false
        }
    }
