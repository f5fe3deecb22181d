/*
 * Shows a citizen's official relationship history as a scrolling list. The username comes from
 * stored biodata, falling back to the session user, and a launched effect fetches rows into
 * remembered state that drives the list's loading, error, empty and data items.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

// Relationship history screen: its state, the loading effect and the lazy list of rows.
@Composable
fun RelationshipHistoryScreen() {
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername())
    // A blank stored value falls back to the session username.
    val currentUsername = username.ifBlank { CitizenAccountSession.currentUsername() }
    var rows by remember { mutableStateOf<List<CitizenRelationshipHistory>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Keyed on the username, so a change cancels this run and fetches again.
    LaunchedEffect(currentUsername) {
        loading = true
        // On failure, earlier rows stay and only the error message is set.
        runCatching { CitizenStateApi.relationshipHistory(currentUsername) }
            .onSuccess { rows = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // Runs after either outcome, so the spinner clears on error too.
        loading = false
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) } }
        // Shown only once loading ends with no rows, even alongside an error.
        if (!loading && rows.isEmpty()) item { Text("Official relationship records appear here once the notary has recorded them.", color = Color(0xFF667085), fontSize = 12.sp) }
        // Process ids must be unique, as LazyColumn rejects duplicate keys.
        items(rows, key = { it.process.id }) { row -> RelationshipHistoryCard(row) }
    }
}
