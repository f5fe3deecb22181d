/*
 * Builds a connections screen that loads connection entries and debt-follow lists off the main
 * thread, then sorts them into incoming requests, accepted connections, follows with no matching
 * connection, and outgoing requests. All screen state lives in remembered holders inside
 * ProfileConnectionsScreen, and the load effect reruns whenever refreshKey or the session username
 * changes. Row composables are passed several of those mutable holders themselves rather than
 * their current values, so the rows and this screen share one copy of that state. The header shows
 * the accepted count against the limit and disables refresh while a load is running.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns an upper-case type code into a display label, so "FRIEND" becomes "Friend". For "OTHER"
 * the free-text value has underscores turned into spaces and is capitalised the same way, so
 * "WORK_PEER" gives "Other · Work peer".
 */
internal fun connectionTypeLabel(type: String, other: String): String = when (type) {
    "OTHER" -> "Other · ${other.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }}"
    else -> type.lowercase().replaceFirstChar { it.uppercase() }
}

@Composable
fun ProfileConnectionsScreen(onOpenProfile: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val connections = remember { mutableStateOf(emptyList<ProfileConnectionEntry>()) }
    val following = remember { mutableStateOf(emptyList<DebtFollowEntry>()) }
    val followers = remember { mutableStateOf(emptyList<DebtFollowEntry>()) }
    val count = remember { mutableIntStateOf(0) }
    // The header shows this value until the first successful load overwrites it with the limit
    // from the response.
    val limit = remember { mutableIntStateOf(150) }
    // Starts true so the progress bar shows and the empty state stays hidden on the very first
    // frame.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // The effect below is keyed on this value, so incrementing it is the way to force a reload
    // while the username stays the same.
    val refreshKey = remember { mutableIntStateOf(0) }
    val lastUpdated = remember { mutableLongStateOf(0L) }
    val username = CitizenAccountSession.currentUsername()

    // A key change cancels the running load and starts a new one.
    LaunchedEffect(refreshKey.intValue, username) {
        loading.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                // Returns a pair that is destructured below into the connection response and the
                // follow response.
                loadProfileConnections()
            }
        }.onSuccess { (connResponse, followResponse) ->
            connections.value = connResponse.connections
            count.intValue = connResponse.count
            limit.intValue = connResponse.limit
            following.value = followResponse.following
            followers.value = followResponse.followers
            // Only a successful load clears the error; a failed load keeps the previous lists, so
            // the last good data stays visible under the message.
            error.value = null
        }.onFailure { e ->
            if (e is CancellationException) throw e
            error.value = e.message ?: "Unable to load connections"
        }
        // Reached after a success or a handled failure, but not after a rethrown cancellation.
        loading.value = false
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Connections", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                Text(
                    "${count.intValue} / ${limit.intValue} accepted",
                    color = Color(0xFF667085),
                    fontSize = 12.sp
                )
            }
            // Each tap bumps the key and restarts the effect; disabling the button during a load
            // avoids starting the load over again and again.
            TextButton(
                onClick = {
                    refreshKey.intValue += 1
                },
                enabled = !loading.value
            ) {
                RefreshButtonContent()
            }
        }
        HorizontalDivider(color = Color(0xFFE5E7EB))
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        error.value?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }

        // Categorize connections
        val incomingRequests = connections.value.filter { it.status == "PENDING" && it.direction == "INCOMING" }
        // Accepted entries are matched on status alone, whatever their direction; entries with any
        // other status fall into none of the three lists.
        val accepted = connections.value.filter { it.status == "ACTIVE" }
        val outgoingRequests = connections.value.filter { it.status == "PENDING" && it.direction == "OUTGOING" }

        // Lower-cased usernames from both follow lists, handed to the rows so they can check
        // membership without caring about case.
        val debtFollowKeys = (following.value + followers.value).map { it.username.lowercase() }.toSet()
        // Covers connections of every status, so a pending request also keeps that user out of
        // requiredFollows.
        val connectionPeerNames = connections.value.map { (it.username).lowercase() }.toSet()
        // Merges both lists, keeps the first entry per lower-cased name (following comes before
        // followers), and drops names that already have a connection. Example: following [Ana],
        // followers [ana, Ben], connections [ben] gives [Ana].
        val requiredFollows = (following.value + followers.value)
            .distinctBy { it.username.lowercase() }
            .filter { it.username.lowercase() !in connectionPeerNames }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // SECTION 1: Incoming Connection Requests
            if (incomingRequests.isNotEmpty()) {
                item { IncomingHeader() }
                // Every key carries a section prefix, so the same id showing up in two sections
                // cannot collide; the required-follow keys stay unique because of distinctBy.
                items(incomingRequests, key = { "incoming-${it.id}" }) { entry ->
                    IncomingConnectionItem(
                        entry = entry,
                        incoming = incomingRequests,
                        onOpenProfile = onOpenProfile,
                        debtFollowKeys = debtFollowKeys,
                        scope = scope,
                        lastUpdated = lastUpdated,
                        count = count,
                        limit = limit,
                        refreshKey = refreshKey,
                        error = error
                    )
                }
            }

            // SECTION 2: Active Connections (both users accepted/must follow)
            if (accepted.isNotEmpty() || requiredFollows.isNotEmpty()) {
                // The header appears when either accepted connections or unmatched follows exist,
                // so this section can hold only follow rows.
                item { ActiveHeader() }
                items(accepted, key = { "active-${it.id}" }) { entry ->
                    ActiveConnectionItem(
                        entry = entry,
                        active = accepted,
                        onOpenProfile = onOpenProfile,
                        debtFollowKeys = debtFollowKeys
                    )
                }
                // Debt follows without a matching connection
                items(requiredFollows, key = { "required-${it.username.lowercase()}" }) { entry ->
                    RequiredFollowItem(entry, requiredFollows, onOpenProfile)
                }
            }

            // SECTION 3: Outgoing Connection Requests
            if (outgoingRequests.isNotEmpty()) {
                item { OutgoingHeader() }
                items(outgoingRequests, key = { "outgoing-${it.id}" }) { entry ->
                    OutgoingConnectionItem(
                        entry = entry,
                        outgoing = outgoingRequests,
                        onOpenProfile = onOpenProfile,
                        scope = scope,
                        debtFollowKeys = debtFollowKeys,
                        lastUpdated = lastUpdated,
                        refreshKey = refreshKey,
                        error = error
                    )
                }
            }

            // Entries whose status fits no section still count as connections here, so they
            // suppress the empty state even though nothing is listed.
            if (!loading.value && connections.value.isEmpty() && following.value.isEmpty() && followers.value.isEmpty()) {
                item { EmptyConnectionsState() }
            }

            // Shown once the accepted count reaches the limit
            if (count.intValue >= limit.intValue) {
                // Appears once count reaches limit, for example 150 / 150; it also appears if a
                // response reports 0 for both.
                item { LoadMoreFooter() }
            }
        }
    }
}
