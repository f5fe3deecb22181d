/*
 * Shows a signed-in user's recorded household asset interests and their asset requests, and lets
 * them file a new request. All screen state lives in remembered MutableState holders that are
 * handed to the helpers, so the helpers update the screen by writing to them. The load runs once
 * per username through LaunchedEffect and again after each successful submit. The reload function
 * takes setter lambdas rather than states, so both callers can share it. A submit clears old
 * messages, sends the trimmed form fields, and on success empties the text fields before
 * reloading.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

@Composable
fun CitizenManageAssetsScreen() {
    // A blank name means nobody is signed in; the reload function turns that into an error instead
    // of calling the API.
    val s = CitizenAccountSession.currentUsername()
    val coroutineScope = rememberCoroutineScope()
    // Each call makes a fresh state, and it survives recomposition only because every call sits
    // inside remember.
    fun <T> state(value: T): MutableState<T> = mutableStateOf(value)

    val assets = remember { state(emptyList<CitizenHouseholdAsset>()) }
    val requests = remember { state(emptyList<CitizenAssetRequest>()) }
    val loading = remember { state(true) }
    val showForm = remember { state(false) }
    val error = remember { state("") }
    val successMessage = remember { state("") }
    val submitting = remember { state(false) }

    // These defaults are sent exactly as stored, since submit does not trim type or mode, and a
    // successful submit does not reset them.
    val requestType = remember { state("PARTNER_HOME") }
    val label = remember { state("") }
    val jurisdiction = remember { state("") }
    val mode = remember { state("DOMESTIC") }
    val terms = remember { state("") }
    val agreement = remember { state("") }
    val evidence = remember { state("") }
    val outcome = remember { state("") }

    // Keyed on the username, so a change of user restarts the load and cancels the previous one.
    LaunchedEffect(s) {
        CitizenManageAssetsScreenReload(s, { loading.value = it }, { error.value = it.orEmpty() }, { assets.value = it }, { requests.value = it })
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { CitizenManageAssetsHeader(coroutineScope, s, loading, error, assets, requests).invoke(this) }
        // An empty string means there is no message, so these rows appear only while text is set.
        if (error.value.isNotBlank()) item { CitizenManageAssetsErrorItem(error.value).invoke(this) }
        if (successMessage.value.isNotBlank()) item { CitizenManageAssetsNoteItem(successMessage.value).invoke(this) }

        item { Text("Recorded interests", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
        // Loading starts as true, so the empty-list message cannot flash before the first load
        // finishes.
        if (!loading.value && assets.value.isEmpty()) item { Text("No registered asset interests yet.", color = Color(0xFF667085), fontSize = 12.sp) }
        // LazyColumn keys must be unique; two assets with the same id would throw at layout.
        items(assets.value, key = { it.id }) { asset ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
                Column(Modifier.padding(14.dp)) {
                    Text(asset.title, fontWeight = FontWeight.SemiBold)
                    // A NaN share is shown as a dash; for example, share 25.0 with currency EUR
                    // renders "25.0% EUR".
                    Text("${asset.assetClass} · ${if (asset.share.isNaN()) "—" else "${asset.share}%"} ${asset.currency}", color = Color(0xFF667085), fontSize = 12.sp)
                    // Prefills the form with a review request for this asset and opens it.
                    val review = CitizenManageAssetsReviewAction(asset, label, requestType, outcome)
                    TextButton({ review(); showForm.value = true }) { Text("Request review") }
                }
            }
        }

        item { Text("My requests", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
        if (!loading.value && requests.value.isEmpty()) item { Text("No asset requests yet.", color = Color(0xFF667085), fontSize = 12.sp) }
        items(requests.value, key = { it.id }) { request ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
                Column(Modifier.padding(14.dp)) {
                    // Underscores become spaces, so "PARTNER_HOME" displays as "PARTNER HOME".
                    Text("${request.label} · ${request.type.replace('_', ' ')}", fontWeight = FontWeight.SemiBold)
                    Text("${request.status} · ${request.createdAt}", color = Color(0xFF667085), fontSize = 12.sp)
                    if (request.reviewReason.isNotBlank()) Text(request.reviewReason, fontSize = 12.sp)
                }
            }
        }

        item { TextButton({ showForm.value = !showForm.value }) { Text(if (showForm.value) "Close request form" else "Create asset request") } }
        if (showForm.value) item {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
                CitizenManageAssetsLambda(s, coroutineScope, requestType, label, jurisdiction, mode, terms, agreement, evidence, outcome, submitting, error, successMessage, loading, assets, requests).invoke()
            }
        }
    }
}

// Loads the user's household assets and asset requests, reporting progress and errors through the setters.
internal suspend fun CitizenManageAssetsScreenReload(
    s: String,
    loading: (Boolean) -> Unit,
    error: (String?) -> Unit,
    assets: (List<CitizenHouseholdAsset>) -> Unit,
    requests: (List<CitizenAssetRequest>) -> Unit
) {
    // Returns before any API call; the lists keep whatever they held before.
    if (s.isBlank()) {
        loading(false)
        error("Sign in to your TALSADEX account.")
        return
    }

    loading(true)

    // The workspace pair carries assets first and requests second.
    runCatching {
        CitizenStateApi.householdAssetWorkspace(s)
    }.onSuccess { workspace ->
        assets(workspace.first)
        requests(workspace.second)
        // Null clears the error; the screen's setters map it to an empty string with orEmpty.
        error(null)
    }.onFailure {
        // Rethrown so that leaving the screen or changing user cancels the coroutine rather than
        // showing an error; in that case loading(false) is not reached.
        if (it is CancellationException) throw it
        error(it.message ?: "Unable to load assets")
    }

    // Reached after both the success and the non-cancellation failure paths, so the spinner state
    // always ends false there.
    loading(false)
}

// Files the asset request, then clears the form and reloads both lists; a failure keeps the form.
internal suspend fun citizenManageAssetsSubmit(
    submitting: MutableState<Boolean>,
    error: MutableState<String>,
    success: MutableState<String>,
    username: String,
    type: MutableState<String>,
    label: MutableState<String>,
    jurisdiction: MutableState<String>,
    mode: MutableState<String>,
    terms: MutableState<String>,
    agreement: MutableState<String>,
    evidence: MutableState<String>,
    outcome: MutableState<String>,
    loading: MutableState<Boolean>,
    assets: MutableState<List<CitizenHouseholdAsset>>,
    requests: MutableState<List<CitizenAssetRequest>>,
) {
    // Old error and success text is cleared first, so only this attempt's outcome shows.
    submitting.value = true
    error.value = ""
    success.value = ""
    runCatching {
        // Blank evidence is sent as null, while the other blank text fields go as empty strings.
        CitizenStateApi.requestHouseholdAsset(username, type.value, label.value.trim(), jurisdiction.value.trim(), mode.value, terms.value.trim(), agreement.value.trim(), evidence.value.trim().ifBlank { null }, outcome.value.trim())
    }.onSuccess { id ->
        success.value = "Request $id submitted for review"
        // Type, jurisdiction and mode are kept, so a follow-up request reuses those choices.
        label.value = ""; terms.value = ""; agreement.value = ""; evidence.value = ""; outcome.value = ""
        // The reload leaves the success message alone, but a reload failure still sets the error
        // alongside it.
        CitizenManageAssetsScreenReload(username, { loading.value = it }, { error.value = it.orEmpty() }, { assets.value = it }, { requests.value = it })
    }.onFailure { error.value = it.message ?: "Unable to submit the request" }
    // Cleared only after the reload finishes, so the form stays marked as submitting through the
    // refresh.
    submitting.value = false
}
