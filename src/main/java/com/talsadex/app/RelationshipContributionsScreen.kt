package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Shared Journeys tab of Spouse & partners: one card per relationship with its agreement,
 * intimacy exceptions and contribution list. Any change on a card reloads every group.
 */
@Composable
fun RelationshipContributionsScreen(onAction: (String) -> Unit) {
    // A blank stored username falls back to the session username.
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername()).ifBlank { CitizenAccountSession.currentUsername() }
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val groups = remember { mutableStateOf<List<CitizenRelationshipContributionGroup>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(username) { reloadRelationshipContributions(scope, loading, username, groups, error) }
    val list = groups.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        error.value?.let { message -> item { RelationshipContributionsMessageText(message).invoke(this) } }
        if (!loading.value && list.isEmpty()) item { Text("No shared relationship yet.", color = Color(0xFF667085), fontSize = 12.sp) }
        items(list.size, key = RelationshipContributionsKey({ it.processId }, list), contentType = RelationshipContributionsContentType(RelationshipContributionsNoContentType, list)) {
            RelationshipContributionsGroupItem(list, username, onAction, scope, loading, groups, error).invoke(this, it)
        }
    }
}

/**
 * One relationship's card. Its editor state is keyed on the process, so another group starts
 * fresh, and the entries follow the group's saved items.
 */
@Composable
internal fun ContributionGroupCard(
    group: CitizenRelationshipContributionGroup,
    username: String,
    onChanged: () -> Unit,
    onError: (String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val key = group.processId
    val entries = remember(key, group.items) { mutableStateOf(group.items) }
    val editorOpen = remember(key) { mutableStateOf(false) }
    val editingId = remember(key) { mutableStateOf<String?>(null) }
    val type = remember(key) { mutableStateOf("PAYMENT") }
    val label = remember(key) { mutableStateOf("") }
    val detail = remember(key) { mutableStateOf("") }
    val amount = remember(key) { mutableStateOf("") }
    val hoursPerWeek = remember(key) { mutableStateOf("") }
    val currency = remember(key) { mutableStateOf("PHP") }
    val busy = remember(key) { mutableStateOf(false) }
    val intimacyEditorOpen = remember(key) { mutableStateOf(false) }
    val intimacyType = remember(key) { mutableStateOf("PERSON") }
    val intimacyLabel = remember(key) { mutableStateOf("") }
    val intimacyDetail = remember(key) { mutableStateOf("") }
    val intimacyScope = remember(key) { mutableStateOf("BOTH") }
    val agreement = group.agreement
    // An untitled agreement is named by its type, e.g. "PRENUP".
    val agreementTitle = agreement?.title.orEmpty().ifBlank { agreement?.type.orEmpty() }
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        ContributionGroupCardLambda(
            agreement != null, group, intimacyEditorOpen, label, detail, hoursPerWeek, editorOpen, editingId, busy, scope, username,
            onChanged, onError, agreementTitle, intimacyLabel, intimacyDetail, intimacyType, intimacyScope, entries, type, amount, currency,
        ).invoke()
    }
}

// Loads the user's contribution groups, tracking the loading flag and the last error message.
internal fun reloadRelationshipContributions(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    username: String,
    groups: MutableState<List<CitizenRelationshipContributionGroup>>,
    error: MutableState<String?>,
) {
    // Returns at once; the loading flag, the fetch and the result writes all happen inside the
    // launched coroutine.
    scope.launch {
        // Set before the call so observers see loading for the whole fetch.
        loading.value = true
        // Anything thrown by the call is caught here and goes to onFailure instead of cancelling
        // the scope.
        runCatching { CitizenStateApi.relationshipContributionGroups(username) }
            .onSuccess {
                // Only a successful fetch replaces the list; on failure the previously loaded
                // groups stay visible next to the error.
                groups.value = it
                error.value = null
            }
            .onFailure { error.value = it.message }
        // Runs after either outcome because runCatching never rethrows, so loading always ends
        // false once the block completes.
        loading.value = false
    }
}

