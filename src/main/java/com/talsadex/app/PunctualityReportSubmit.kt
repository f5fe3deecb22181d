/*
 * Sends a punctuality report built from form state through PunctualityApi under the action
 * punctuality_file. On success it stores the returned report id in success, selects tab 1 and
 * reloads the report list. On failure it stores the exception message in error.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun submitPunctualityReport(
  username: MutableState<String>,
  kind: MutableState<String>,
  reference: MutableState<String>,
  scheduled: MutableState<String>,
  arrived: MutableState<String>,
  noShow: MutableState<Boolean>,
  evidenceRef: MutableState<String>,
  evidenceNote: MutableState<String>,
  onAction: (String) -> Unit,
  success: MutableState<String>,
  tab: MutableState<Int>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  reports: MutableState<List<JSONObject>>,
  error: MutableState<String>
) {
  val data = username.value.trim()
  // Each text field is trimmed before sending except kind, which goes as entered; noShow goes as a
  // JSON boolean.
  val payload = JSONObject()
    .put("username", data)
    .put("context_kind", kind.value)
    .put("commitment_reference", reference.value.trim())
    .put("scheduled_at", scheduled.value.trim())
    .put("arrived_at", arrived.value.trim())
    .put("no_show", noShow.value)
    .put("evidence_reference", evidenceRef.value.trim())
    .put("evidence_note", evidenceNote.value.trim())
  // Exceptions from the API call are caught here rather than thrown to the caller; a null message
  // becomes an empty error string.
  runCatching {
    PunctualityApi.call("punctuality_file", payload)
  }.onSuccess { response ->
    success.value = "Report filed · ${response.optString("reportId")}"
    onAction("Punctuality report submitted")
    tab.value = 1
    reloadReports(scope, busy, reports, error)
  }.onFailure { error.value = it.message.orEmpty() }
  // Runs after either outcome, so busy is cleared whether the call succeeded or failed.
  busy.value = false
}
