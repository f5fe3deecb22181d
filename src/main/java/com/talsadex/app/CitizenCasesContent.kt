/*
 * Lists the signed-in citizen's cases and lets one expand in place into a detail view for
 * acknowledging, choosing an offer or sending a response. The list is fetched once per username.
 * The detail keeps its own state keyed on the case id and reads through reloadUnifiedCaseDetail,
 * which writes into MutableState holders the composable passes in. The action helpers called from
 * the detail receive that same scope and those same holders.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * "My Cases": the signed-in citizen's cases, with the number still waiting in the offline queue.
 * Tapping a case opens its detail under it; one case is open at a time.
 */
@Composable
fun CitizenCasesContent() {
    val username = CitizenAccountSession.currentUsername()
    // Null means still loading; an empty list is a loaded result with no cases.
    var cases by remember(username) { mutableStateOf<List<CitizenStateCase>?>(null) }
    var error by remember(username) { mutableStateOf<String?>(null) }
    // Holds the caseId of the expanded case, so at most one detail is composed at a time. Keyed on
    // username, so switching accounts collapses it.
    var openCase by remember(username) { mutableStateOf<String?>(null) }
    LaunchedEffect(username) {
        // Cancellation is rethrown so it ends the effect instead of turning into an error message.
        runCatching { CitizenStateApi.cases(username) }.onSuccess { cases = it }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "Cases unavailable" }
    }
    // Read during composition, outside the one-shot effect, so it is evaluated again on every
    // recomposition of this screen.
    val pending = CitizenStateApi.pendingOfflineCount(username)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("My Cases", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        if (pending > 0) Text("$pending case(s) saved on this device, sent when the State service answers again.", color = Color(0xFFB54708), fontSize = 12.sp)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        val list = cases
        // With no list and no error the bar shows. With an error, only the message above stays.
        // return@Column ends just this Column's content.
        if (list == null) { if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth()); return@Column }
        if (list.isEmpty()) Text("No cases yet. Start a service from Access to open one.", color = Color(0xFF59657A), fontSize = 12.sp)
        list.forEach { c ->
            val open = openCase == c.caseId
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Color(0xFFF7F8FA)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only this header column is clickable, so taps on the buttons and fields of
                    // the expanded detail do not toggle it. Tapping the open case sets null;
                    // tapping another case replaces the open id.
                    Column(Modifier.fillMaxWidth().clickable { openCase = if (open) null else c.caseId }) {
                        Text(c.serviceName.ifBlank { c.serviceId }, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text("${c.caseId} · ${c.leadAgency}", color = Color(0xFF667085), fontSize = 11.sp)
                        // Blank parts are dropped before joining. For example, stage "REVIEW", a
                        // blank status and state "OPEN" give "REVIEW · OPEN", with no doubled
                        // separator.
                        Text(listOf(c.executionStage, c.status, c.state).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp)
                        // A gate holds the case until the citizen or an official clears it.
                        if (c.gateCode.isNotBlank()) Text("Waiting on: ${c.gateCode}", color = Color(0xFFB54708), fontSize = 11.sp)
                    }
                    // Composed only for the open case. Collapsing drops it along with its
                    // remember(caseId) state, so reopening loads the detail again.
                    if (open) UnifiedCaseDetail(c.caseId)
                }
            }
        }
    }
}

/**
 * Reads the case's detail again on [scope]; a failure leaves the last detail and sets [error].
 */
internal fun reloadUnifiedCaseDetail(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    caseId: String,
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    // Launched on the caller's scope and returns at once, so the fetch ends with whichever
    // composable owns that scope.
    scope.launch {
        loading.value = true
        // On success the detail is replaced and the error cleared. On failure only the error
        // changes and the previous detail stays. runCatching returns instead of throwing, so
        // loading is reset after either outcome.
        runCatching { CitizenStateApi.caseDetail(caseId) }
            .onSuccess { data.value = it; error.value = "" }
            .onFailure { error.value = it.message.orEmpty() }
        loading.value = false
    }
}

/**
 * A case's detail: its events, the offers to choose from, and the citizen's actions (acknowledge,
 * select an offer, send a response of one of the types the case accepts).
 */
@Composable
private fun UnifiedCaseDetail(caseId: String) {
    // Lives as long as this detail is in composition, so reloads and actions launched on it stop
    // when the case is collapsed.
    val scope = rememberCoroutineScope()
    // Starts true so the very first frame shows progress before the effect has launched the load.
    val loading = remember(caseId) { mutableStateOf(true) }
    val data = remember(caseId) { mutableStateOf<JSONObject?>(null) }
    val error = remember(caseId) { mutableStateOf("") }
    val sending = remember(caseId) { mutableStateOf(false) }
    // The chosen response type. It is corrected further down to a type the case accepts.
    val action = remember(caseId) { mutableStateOf("respond") }
    val text = remember(caseId) { mutableStateOf("") }
    val label = remember(caseId) { mutableStateOf("") }
    // The effect only launches the load on the remembered scope and returns, so the fetch is tied
    // to that scope rather than to this effect.
    LaunchedEffect(caseId) { reloadUnifiedCaseDetail(scope, loading, caseId, data, error) }

    // Progress shows only while no detail exists yet. Later reloads keep the old detail visible
    // without a bar.
    if (loading.value && data.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    // Nothing below renders until a detail has loaded. An error without data shows just the
    // message above.
    val d = data.value ?: return
    d.optString("next_step").takeIf { it.isNotBlank() }?.let { Text("Next: $it", fontSize = 12.sp) }
    d.optJSONArray("events")?.let { events ->
        for (i in 0 until events.length()) {
            // Non-object entries are skipped. optString yields "" for a missing key, so an event
            // without "at" shows as " · title".
            val e = events.optJSONObject(i) ?: continue
            Text("${e.optString("at")} · ${e.optString("title")}", fontSize = 11.sp, color = Color(0xFF344054))
        }
    }
    // Acknowledging is offered until the case records it.
    if (d.optString("acknowledged_at").isBlank()) {
        // The helper gets the scope, the sending flag that disables these buttons while set, and
        // every holder the reload uses.
        OutlinedButton(enabled = !sending.value, onClick = {
            scope.launch { unifiedCaseDetailAcknowledge(scope, sending, caseId, loading, data, error) }
        }) { Text("Acknowledge") }
    } else {
        Text("Acknowledged ${d.optString("acknowledged_at")}", color = Color(0xFF157347), fontSize = 11.sp)
    }
    d.optJSONArray("offers")?.let { offers ->
        if (offers.length() > 0) Text("Offers", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        for (i in 0 until offers.length()) {
            val o = offers.optJSONObject(i) ?: continue
            // A blank offer_id is passed on as null, not as an empty string.
            val id = o.optString("offer_id")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${o.optString("provider")} · ${o.optString("summary")}", Modifier.weight(1f), fontSize = 12.sp)
                // A selected offer shows a label instead of a button, so it offers no second
                // Select.
                if (o.optBoolean("selected")) Text("Selected", color = Color(0xFF157347), fontSize = 11.sp)
                else OutlinedButton(enabled = !sending.value, onClick = {
                    scope.launch { unifiedCaseDetailSelectOffer(scope, sending, caseId, id.ifBlank { null }, loading, data, error) }
                }) { Text("Select") }
            }
        }
    }
    // The response types the case accepts; "respond" when it names none.
    val types = d.optJSONArray("citizen_actions")?.let { a -> List(a.length()) { a.optString(it) } }?.filter { it.isNotBlank() }.orEmpty().ifEmpty { listOf("respond") }
    // Keeps the choice valid when a reload changes the list. If "appeal" was chosen and the new
    // list is ["respond"], the choice becomes "respond". types is never empty, so first() cannot
    // throw.
    if (action.value !in types) action.value = types.first()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Underscores are shown as spaces, so "request_review" reads "request review". The raw
        // value stays the selection.
        types.forEach { t -> FilterChip(selected = action.value == t, onClick = { action.value = t }, label = { Text(t.replace('_', ' '), fontSize = 11.sp) }) }
    }
    OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Your response") }, maxLines = 4)
    OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Reference (optional)") }, singleLine = true)
    // Send requires non-blank response text; the reference may stay empty.
    OutlinedButton(enabled = !sending.value && text.value.isNotBlank(), onClick = {
        scope.launch { unifiedCaseDetailSubmitAction(scope, sending, caseId, action, text, label, loading, data, error) }
    }) { Text("Send") }
}
