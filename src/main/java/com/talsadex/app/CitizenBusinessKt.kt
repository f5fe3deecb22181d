/*
 * Hosts the citizen business area as one composable that loads the user's businesses, policies,
 * feedback-eligible transactions, plans and public directory on a background thread. Which view it
 * shows depends on which state holder is set. An opened owned business wins first, then an opened
 * public profile, then an active editor, and only when all are clear does the tabbed layout
 * appear. Tabs, editors and profile actions all write to the same remembered state and call
 * refresh afterwards, so every view re-renders from freshly loaded data.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CitizenBusinessScreen(onAction: (String) -> Unit) {
    // When the remembered value is blank, the session's current username is used instead; the
    // LaunchedEffect below is keyed on this value, so a change of user reloads everything.
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername()).ifBlank { CitizenAccountSession.currentUsername() }
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<CitizenBusinessWorkspace?>(null) }
    val directory = remember { mutableStateOf<List<CitizenBusinessDirectoryItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val tab = remember { mutableIntStateOf(0) }
    // Holds "PLAN", "CREATE", "AUTHORIZE" or "APPLY" while an editor is open; null shows the
    // normal layout.
    val editor = remember { mutableStateOf<String?>(null) }
    val openedBusinessId = remember { mutableStateOf<String?>(null) }
    val openedPlan = remember { mutableStateOf<CitizenBusinessPlan?>(null) }
    // Carries the amount chosen in the plan explorer into the create editor; the Businesses tab
    // resets it to 0.0 before starting a new creation.
    val creationNetPayment = remember { mutableDoubleStateOf(0.0) }
    val selectedBusiness = remember { mutableStateOf<CitizenBusiness?>(null) }
    val selectedPublicBusiness = remember { mutableStateOf<JSONObject?>(null) }
    val detailBusiness = remember { mutableStateOf<CitizenBusiness?>(null) }
    fun refresh() = refresh(scope, loading, error, username, data, directory)
    LaunchedEffect(username) { refresh() }
    // Full-screen views replace the tab layout while one of them is open.
    val openedBusiness = selectedBusiness.value
    // Returning right after drawing the full-screen view skips all the code below for this
    // composition.
    if (openedBusiness != null) {
        BusinessMSMEScreen(openedBusiness, username, { selectedBusiness.value = null }, onAction)
        return
    }
    // The read-only details (taxes, payments) of an owned business, opened from the Profile tab.
    val detailed = detailBusiness.value
    if (detailed != null) {
        BusinessDetailScreen(detailed, CitizenAccountSession.activeOrNull(username), { detailBusiness.value = null }) { title, _ -> "Unable to load $title." }
        return
    }
    val publicBusiness = selectedPublicBusiness.value
    if (publicBusiness != null) {
        // The result is empty when the "business" object or its id is absent.
        val businessId = publicBusiness.optJSONObject("business")?.optString("business_id").orEmpty()
        // A "#follow_business" action follows the business. Otherwise commentAction chooses
        // delete, edit (the text then comes as action) or submit (commentAction is the text). The
        // profile is then reloaded with the payload the call returned, and the whole workspace is refreshed.
        val interactionActions: (String, Int, String) -> Unit = { action, rating, commentAction -> scope.launch { error.value = ""; runCatching { withContext(Dispatchers.IO) {
            val reloaded = if (action == "#follow_business") CitizenPauiService.followBusiness(username, businessId).second else if (commentAction == "#delete") CitizenPauiService.deleteBusinessComment(username, businessId) else if (commentAction == "#edit") CitizenPauiService.editBusinessComment(username, businessId, rating, action).second else CitizenPauiService.submitBusinessComment(username, businessId, rating, commentAction).second
            CitizenPauiService.businessProfile(username, businessId, reloaded)
        } }.onSuccess { selectedPublicBusiness.value = it; refresh() }.onFailure { error.value = it.errorMessage() } } }
        // Always requests the first page of ten reviews for the given filter and sort. The result
        // replaces the held profile, with the reviews stored under "reviews".
        val reviewQuery: (String, String) -> Unit = { filter, sort -> scope.launch { error.value = ""; runCatching { withContext(Dispatchers.IO) { CitizenPauiService.businessReviews(username, businessId, filter, sort, page = 1, pageSize = 10).toPublicBusinessReviewPage() } }.onSuccess { reviews -> selectedPublicBusiness.value = selectedPublicBusiness.value?.deepCopy()?.putCitizenBusinessBackendJson("reviews", reviews) }.onFailure { error.value = it.errorMessage() } } }
        // Only eligible transactions whose business_id matches this profile are passed in for
        // feedback.
        BusinessPublicProfileScreen(publicBusiness, data.value?.eligibleFeedbackTransactions.orEmpty().filter { it.optString("business_id") == businessId }, { selectedPublicBusiness.value = null },
            { transactionId, rating, feedback -> scope.launch { submitFeedbackAction(username, transactionId, rating, feedback, businessId, selectedPublicBusiness, scope, loading, error, data, directory) } },
            { transactionId, receiptCode -> scope.launch { verifyTransactionAction(username, transactionId, receiptCode, businessId, scope, loading, error, data, directory, selectedPublicBusiness) } }, interactionActions, reviewQuery)
        return
    }
    val activeEditor = editor.value
    if (activeEditor != null) {
        val workspace = data.value
        // This is null when data has not loaded or no business matches the opened id; editors
        // receive it as nullable.
        val business = workspace?.businesses?.firstOrNull { it.id == openedBusinessId.value }
        // Runs the mutation on IO. Success closes the editor and reloads. A 401 from the service
        // closes the editor, clears the session and emits LOGOUT. Any other failure keeps the
        // editor open and sets the error shown beneath it.
        fun requestCitizenSensitiveAction(action: suspend () -> CitizenBusinessMutation) { (scope.launch { error.value = ""; runCatching { withContext(Dispatchers.IO) { action() } }.onSuccess {
            editor.value = null
            refresh()
        }.onFailure { if (it is CitizenPauiServiceException && it.status == 401) { editor.value = null; CitizenAccountSession.signOut(); onAction(CitizenPauiRuntime.LOGOUT) } else error.value = it.errorMessage() } }) }
        when (activeEditor) {
            "PLAN" -> BusinessPlanExplorer(workspace?.plans.orEmpty(), { editor.value = null }) { plan, amount ->
                openedPlan.value = plan
                // Choosing a plan stores it with its amount and switches to CREATE. Going back
                // from CREATE returns to PLAN, and the chosen plan stays stored.
                creationNetPayment.doubleValue = amount
                editor.value = "CREATE"
            }
            "CREATE" -> BusinessCreateEditor(workspace?.policies.orEmpty(), openedPlan.value, creationNetPayment.doubleValue, { editor.value = "PLAN" }) { body -> requestCitizenSensitiveAction { CitizenPauiService.createBusiness(username, body) } }
            "AUTHORIZE" -> BusinessAuthorizeEditor(business, { editor.value = null }) { body -> requestCitizenSensitiveAction { CitizenPauiService.authorizeProfessional(username, body) } }
            "APPLY" -> BusinessApplicationEditor(business, workspace?.policies.orEmpty(), { editor.value = null }) { body -> requestCitizenSensitiveAction { CitizenPauiService.submitApplication(username, body) } }
        }
        // The error is drawn under whichever editor is open, because the tab layout is not
        // rendered in this branch.
        error.value.takeIf { it.isNotBlank() }?.let { Text(it, modifier = Modifier.padding(16.dp), color = Color(0xFFB42318), fontSize = 12.sp) }
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Business", modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 12.dp) {
            listOf("Explore", "Businesses", "Applications", "Profile").forEachIndexed { index, title -> Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(title) }) }
        }
        error.value.takeIf { it.isNotBlank() && data.value != null }?.let { Text(it, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp), color = Color(0xFFB42318), fontSize = 12.sp) }
        when {
            // The spinner replaces tab content during every refresh, even when earlier data
            // exists.
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // The error and Retry button appear only when nothing has ever loaded; otherwise the
            // previous workspace stays visible.
            error.value.isNotBlank() && data.value == null -> Column(Modifier.padding(20.dp)) { Text(error.value, color = Color(0xFFB42318)); Spacer(Modifier.height(10.dp)); Button(onClick = { refresh() }) { Text("Retry") } }
            else -> when (tab.intValue) {
                // Opening a directory item fetches its profile first. Setting
                // selectedPublicBusiness then switches to the profile view on the next
                // composition.
                0 -> BusinessExploreTab(directory.value) { item -> scope.launch { error.value = ""; runCatching { withContext(Dispatchers.IO) { CitizenPauiService.businessProfile(item) } }.onSuccess { selectedPublicBusiness.value = it }.onFailure { error.value = it.errorMessage() } } }
                // Starting a new business clears any earlier plan and amount before opening the
                // plan explorer.
                1 -> BusinessOwnedTab(data.value, { openedPlan.value = null; creationNetPayment.doubleValue = 0.0; editor.value = "PLAN" }, { selectedBusiness.value = it }, { openedBusinessId.value = it; editor.value = "APPLY" }) { refresh() }
                // Actions from this tab are forwarded to the caller and then followed by a reload.
                2 -> BusinessApplicationsTab(data.value, { openedBusinessId.value = it; editor.value = "APPLY" }) { onAction(it); refresh() }
                else -> BusinessProfileTab(data.value, { openedBusinessId.value = it; editor.value = "AUTHORIZE" }) { detailBusiness.value = it }
            }
        }
    }
}

// Sets loading and clears the error, then fetches on IO. A failure in the businesses or
// directory call fails the whole load. Policies, transactions and plans fall back to empty
// arrays, so any of them can fail and the workspace still appears. Loading is cleared on both
// success and failure.
internal fun refresh(scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, username: String, data: MutableState<CitizenBusinessWorkspace?>, directory: MutableState<List<CitizenBusinessDirectoryItem>>) { scope.launch { loading.value = true; error.value = ""; val result = runCatching { withContext(Dispatchers.IO) {
        val businesses = CitizenPauiService.businesses(username)
        val policies = runCatching { CitizenPauiService.policies(username) }.getOrElse { org.json.JSONArray() }
        val transactions = runCatching { CitizenPauiService.eligibleTransactions(username) }.getOrElse { org.json.JSONArray() }
        val plans = runCatching { CitizenPauiService.plans(username) }.getOrElse { org.json.JSONArray() }
        val workspace = CitizenBusinessWorkspace(
            subjectId = username,
            subjectName = CitizenAccountSession.displayName,
            businesses = List(businesses.length()) { businesses.getJSONObject(it).toCitizenBusinessItem() },
            applications = businessWorkspaceRows(businesses, "applications").map { it.toCitizenBusinessApplication() },
            permits = businessWorkspaceRows(businesses, "permits").map { it.toCitizenBusinessPermit() },
            transactions = businessWorkspaceRows(businesses, "transactions").map { it.toCitizenBusinessTransaction() },
            authorizations = businessWorkspaceRows(businesses, "authorizations").map { it.toCitizenBusinessAuthorization() },
            policies = List(policies.length()) { policies.getJSONObject(it).toCitizenBusinessPolicy() },
            eligibleFeedbackTransactions = List(transactions.length()) { transactions.getJSONObject(it) },
            plans = List(plans.length()) { plans.getJSONObject(it).toCitizenBusinessPlan() },
        )
        // The directory is fetched after the workspace is built, so its failure also discards that
        // workspace, and data keeps whatever it held before.
        val discovered = CitizenPauiService.businessDirectory(username)
        workspace to List(discovered.length()) { discovered.getJSONObject(it).toCitizenBusinessDirectoryItem() }
    } }; result.onSuccess { data.value = it.first; directory.value = it.second }.onFailure { error.value = it.errorMessage() }; loading.value = false } }
