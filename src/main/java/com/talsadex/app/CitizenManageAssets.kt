package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun CitizenManageAssetsScreen() {
    val s = CitizenAccountSession.currentUsername()
    val coroutineScope = rememberCoroutineScope()

    var assets by remember { mutableStateOf(emptyList<CitizenHouseholdAsset>()) }
    var requests by remember { mutableStateOf(emptyList<CitizenAssetRequest>()) }
    // Starts true so the empty-list placeholders stay hidden until the first load finishes.
    var loading by remember { mutableStateOf(true) }
    var showForm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }

    var selectedTab by remember { mutableStateOf("PARTNER_HOME") }

    var fieldA by remember { mutableStateOf("") }
    var fieldB by remember { mutableStateOf("") }
    var assetType by remember { mutableStateOf("DOMESTIC") }
    var fieldC by remember { mutableStateOf("") }
    var fieldD by remember { mutableStateOf("") }
    var fieldE by remember { mutableStateOf("") }
    var fieldF by remember { mutableStateOf("") }

    // Keyed on the username, so the load runs again whenever it changes, and a load still in
    // flight for the old name is cancelled.
    LaunchedEffect(s) {
        CitizenManageAssetsScreenReload(
            s = s,
            loading = { loading = it },
            error = { error = it },
            assets = { assets = it },
            requests = { requests = it }
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            CitizenManageAssetsHeader(
                coroutineScope = coroutineScope,
                s = s,
                loading = loading,
                error = error,
                assets = assets,
                requests = requests
            )
        }
        item { CitizenManageAssetsSection3() }
        if (loading) {
            item { CitizenManageAssetsSection4() }
        }
        error?.let {
            item { CitizenManageAssetsError(message = it) }
        }
        successMessage?.let {
            item { CitizenManageAssetsSuccess(message = it) }
        }

        item { CitizenManageAssetsSection5() }

        // Checked only once loading is false, so the placeholder never appears before data has
        // arrived.
        if (!loading && assets.isEmpty()) {
            item { CitizenManageAssetsSection6() }
        }

        // Item keys must be unique across the whole LazyColumn, counting both these asset ids and
        // the request ids below. A repeated key throws at runtime.
        items(
            assets,
            key = { it.id }
        ) { asset ->
            CitizenManageAssetsAssetItem(
                asset = asset,
                fieldA = fieldA,
                selectedTab = selectedTab,
                fieldF = fieldF
            )
        }

        item { CitizenManageAssetsSection8() }

        // As with assets, the empty placeholder waits until loading has finished.
        if (!loading && requests.isEmpty()) {
            item { CitizenManageAssetsSection9() }
        }

        items(
            requests,
            key = { it.id }
        ) { request ->
            CitizenManageAssetsRequestItem(request = request)
        }

        item {
            CitizenManageAssetsFormBlock(
                s = s,
                coroutineScope = coroutineScope,
                selectedTab = selectedTab,
                fieldA = fieldA,
                fieldB = fieldB,
                assetType = assetType,
                fieldC = fieldC,
                fieldD = fieldD,
                fieldE = fieldE,
                fieldF = fieldF,
                showForm = showForm,
                successMessage = successMessage,
                error = error,
                loading = loading,
                assets = assets,
                requests = requests
            )
        }
    }
}


// Loads the user's household assets and asset requests, reporting progress and errors through the setters.
private suspend fun CitizenManageAssetsScreenReload(
    s: String,
    loading: (Boolean) -> Unit,
    error: (String?) -> Unit,
    assets: (List<CitizenHouseholdAsset>) -> Unit,
    requests: (List<CitizenAssetRequest>) -> Unit
) {
    // With a blank username there is no server call. Loading stops and a sign-in prompt is shown
    // instead, while both lists keep whatever they already held.
    if (s.isBlank()) {
        loading(false)
        error("Sign in to your TALSADEX account.")
        return
    }

    // Set again here so that a reload after a change of user shows progress.
    loading(true)

    // Any exception from the workspace call becomes an error message rather than crashing the
    // composition.
    runCatching {
        CitizenStateApi.householdAssetWorkspace(s)
    }.onSuccess { workspace ->
        assets(workspace.first)
        requests(workspace.second)
        // A successful load clears any error left from an earlier attempt.
        error(null)
    }.onFailure {
        // On failure the previous lists stay in place, and the fallback text covers exceptions
        // that carry no message.
        error(it.message ?: "Unable to load assets")
    }

    // Runs after both success and failure, so the loading indicator never stays on.
    loading(false)
}



@Suppress("UNUSED_PARAMETER")
@Composable
private fun CitizenManageAssetsHeader(
    coroutineScope: CoroutineScope,
    s: String,
    loading: Boolean,
    error: String?,
    assets: List<CitizenHouseholdAsset>,
    requests: List<CitizenAssetRequest>
) {

}



@Composable
private fun CitizenManageAssetsSection3() {

}



@Composable
private fun CitizenManageAssetsSection4() {

}



@Suppress("UNUSED_PARAMETER")
@Composable
private fun CitizenManageAssetsError(message: String) {

}



@Suppress("UNUSED_PARAMETER")
@Composable
private fun CitizenManageAssetsSuccess(message: String) {

}



@Composable
private fun CitizenManageAssetsSection5() {

}



@Composable
private fun CitizenManageAssetsSection6() {

}



@Suppress("UNUSED_PARAMETER")
@Composable
private fun CitizenManageAssetsAssetItem(
    asset: CitizenHouseholdAsset,
    fieldA: String,
    selectedTab: String,
    fieldF: String
) {

}



@Composable
private fun CitizenManageAssetsSection8() {

}



@Composable
private fun CitizenManageAssetsSection9() {

}



@Suppress("UNUSED_PARAMETER")
@Composable
private fun CitizenManageAssetsRequestItem(
    request: CitizenAssetRequest
) {

}



@Suppress("UNUSED_PARAMETER")
@Composable
private fun CitizenManageAssetsFormBlock(
    s: String,
    coroutineScope: CoroutineScope,
    selectedTab: String,
    fieldA: String,
    fieldB: String,
    assetType: String,
    fieldC: String,
    fieldD: String,
    fieldE: String,
    fieldF: String,
    showForm: Boolean,
    successMessage: String?,
    error: String?,
    loading: Boolean,
    assets: List<CitizenHouseholdAsset>,
    requests: List<CitizenAssetRequest>
) {

}
