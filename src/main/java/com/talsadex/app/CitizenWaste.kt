/*
 * Shows a Compose screen for waste-service requests, built from one JSON workspace object fetched
 * through CitizenWasteApi. CitizenWasteScreen loads that workspace once the account session
 * reports signed in, then splits it into catalog, cases and pickups lists and shows them in a
 * single LazyColumn. Tapping Create on a catalog entry stores that entry in selected, which opens
 * a dialog for a service area, subject, address and description. Submitting sends these fields,
 * and on success the screen clears selected and reloads the workspace. The error and message texts
 * above the list are shared by the loading path and the submit path.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared palette: ink for headings, green for status and success text, muted for secondary lines.
 */
private val cwInk = Color(0xFF153B39)

private val cwGreen = Color(0xFF176A54)

private val cwMuted = Color(0xFF788C8D)

// Entries that are not JSON objects become empty objects so indices stay aligned.
private fun cwObjects(array: JSONArray?): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    // A null array, as optJSONArray returns for a missing key, yields an empty list, so callers
    // can use size and indices without null checks.
    if (array != null) {
        for (i in 0 until array.length()) out.add(array.optJSONObject(i) ?: JSONObject())
    }
    return out
}

/**
 * The screen keeps all of its state locally. root holds the last workspace, loading and error
 * follow fetches, message holds the last submit reply, and selected drives the request dialog.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable fun CitizenWasteScreen() {
    // Coroutines launched here are tied to the composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and is not cleared when a later fetch fails, so
    // the old lists stay visible under the new error.
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // A non-null value holds the catalog object whose dialog is open.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    // Sets loading around the fetch. runCatching turns any thrown exception into error text
    // instead of letting it escape the coroutine. A success replaces root and clears the previous
    // error.
    fun reload() = scope.launch {
        loading = true
        runCatching { CitizenWasteApi.workspace() }
            .onSuccess { root = it; error = null }
            .onFailure { error = it.message }
        loading = false
    }
    // Keyed on the signedIn value, so the effect runs again when that value changes between
    // compositions. A signed-out state only sets the error text and does not clear any root that
    // was already loaded.
    LaunchedEffect(CitizenAccountSession.signedIn) {
        if (CitizenAccountSession.signedIn) reload()
        else error = "Sign in to Citizen to request waste services."
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF6F9F7))) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                Text("Waste Services", color = cwInk, fontWeight = FontWeight.Bold, fontSize = 23.sp)
                Text("Collection requests, bins and neighborhood reports", color = cwMuted, fontSize = 11.sp)
            }
            TextButton(onClick = { reload() }) { Text("Refresh") }
        }
        // Error and message can both be visible at once, because submit clears error but not
        // message, and reload clears error only on success.
        error?.let { Text(it, modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        message?.let { Text(it, modifier = Modifier.padding(12.dp), color = cwGreen, fontSize = 12.sp) }
        // The progress bar shows only while the first load has nothing yet to display. During a
        // later Refresh, root is non-null, so the existing lists stay on screen with no indicator.
        if (loading && root == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else root?.let { snapshot ->
            val catalog = cwObjects(snapshot.optJSONArray("catalog"))
            val cases = cwObjects(snapshot.optJSONArray("cases"))
            val pickups = cwObjects(snapshot.optJSONArray("pickups"))
            // The list order is: an intro card, one card per catalog service, the requests
            // section, then the pickups section.
            LazyColumn(contentPadding = PaddingValues(15.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                item {
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFDCE3EA))) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text("Start a request", color = cwInk, fontWeight = FontWeight.Bold)
                            Text("Choose the service below. Your account and service area are verified before anything is submitted.", color = cwMuted, fontSize = 12.sp)
                        }
                    }
                }
                items(catalog.size) { index ->
                    val item = catalog[index]
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(17.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFDCE3EA))) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.optString("title"), color = cwInk, fontWeight = FontWeight.SemiBold)
                                Text(item.optString("description"), color = cwMuted, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 11.sp)
                                Text("${item.optString("eta")} · ${item.optString("availability")}", color = cwGreen, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // Stores the catalog JSON object itself. The dialog later reads its
                            // title for the heading and its code for the service_code field.
                            Button(onClick = { selected = item }) { Text("Create") }
                        }
                    }
                }
                item { Text("My Requests & Orders", color = cwInk, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp)) }
                // The placeholder takes the place of the case cards when the array is missing or
                // empty, since cwObjects returns an empty list for both.
                if (cases.isEmpty()) item { Text("No waste or report submissions yet.", color = cwMuted, fontSize = 12.sp) }
                items(cases.size) { index ->
                    val item = cases[index]
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFDCE3EA))) {
                        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Row { Column(Modifier.weight(1f)) { Text(item.optString("title"), color = cwInk, fontWeight = FontWeight.SemiBold); Text(item.optString("statusLabel"), color = cwGreen, fontWeight = FontWeight.SemiBold, fontSize = 11.sp) } }
                            Text("${item.optString("kind")} · ${item.optString("reference")} · ${item.optString("createdAt")}", color = cwMuted, fontSize = 10.sp)
                            // optString gives an empty string for a missing key, so the blank
                            // check hides the address line rather than printing an empty label.
                            item.optString("address").takeIf { it.isNotBlank() }?.let { Text("Service address: $it", color = cwMuted, fontSize = 11.sp) }
                            item.optString("description").takeIf { it.isNotBlank() }?.let { Text(it, maxLines = 3, overflow = TextOverflow.Ellipsis, fontSize = 12.sp) }
                            // Each timeline entry becomes a chip reading status and label. The
                            // chips have an empty onClick, so they only display values.
                            item.optJSONArray("timeline")?.let { events ->
                                Text("Status timeline", fontWeight = FontWeight.SemiBold, fontSize = 11.sp)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    for (index in 0 until events.length()) {
                                        // Same fallback as cwObjects: an entry that is not an
                                        // object still renders a chip, with an empty status and
                                        // label around the separator.
                                        val event = events.optJSONObject(index) ?: JSONObject()
                                        AssistChip(onClick = {}, label = { Text("${event.optString("status")} · ${event.optString("label")}", fontSize = 10.sp) })
                                    }
                                }
                            }
                        }
                    }
                }
                item { Text("Scheduled pickups", color = cwInk, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp)) }
                if (pickups.isEmpty()) item { Text("No scheduled pickups.", color = cwMuted, fontSize = 12.sp) }
                items(pickups.size) { index ->
                    val item = pickups[index]
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFDCE3EA))) {
                        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(item.optString("title"), color = cwInk, fontWeight = FontWeight.SemiBold)
                            Text("${item.optString("scheduledAt")} · ${item.optString("reference")} · ${item.optString("area")}", color = cwMuted, fontSize = 11.sp)
                            Text(item.optString("statusLabel"), color = cwGreen, fontWeight = FontWeight.SemiBold, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
    // The dialog's fields are remembered inside this branch. When selected becomes null the branch
    // leaves composition, so reopening any service starts with blank fields and the placeholder
    // area label.
    selected?.let { service ->
        var jurisdiction by remember { mutableStateOf("") }
        // The button shows this label until a menu item is picked, while jurisdiction itself stays
        // blank.
        var selectedJurisdictionName by remember { mutableStateOf("Select your service area") }
        var jurisdictionExpanded by remember { mutableStateOf(false) }
        var subject by remember { mutableStateOf("") }
        var address by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var saving by remember { mutableStateOf(false) }
        // Read from the same workspace root. If the array is missing the menu is empty,
        // jurisdiction can never be set, and Submit stays disabled.
        val jurisdictions = cwObjects(root?.optJSONArray("jurisdictions"))
        AlertDialog(
            onDismissRequest = { if (!saving) selected = null },
            title = { Text(service.optString("title"), fontSize = 18.sp) },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box {
                        OutlinedButton(onClick = { jurisdictionExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(selectedJurisdictionName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        DropdownMenu(expanded = jurisdictionExpanded, onDismissRequest = { jurisdictionExpanded = false }) {
                            jurisdictions.forEach { region ->
                                DropdownMenuItem(text = { Text(region.optString("name")) }, onClick = {
                                    jurisdiction = region.optString("id"); selectedJurisdictionName = region.optString("name"); jurisdictionExpanded = false
                                })
                            }
                        }
                    }
                    // Submit stays disabled until the service area and all three text fields are
                    // non-blank. Input made only of whitespace counts as blank, so it also keeps
                    // the button disabled.
                    OutlinedTextField(subject, { subject = it }, label = { Text("Report subject") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(address, { address = it }, label = { Text("Service address / location") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(description, { description = it }, label = { Text("Description and safety/access notes") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    Text("A service officer will review the submitted request. Submission is not an automatic approval.", color = cwMuted, fontSize = 11.sp)
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Clears any earlier error before the request, so a failure message shown
                        // afterwards always comes from this submission.
                        saving = true; error = null
                        // The payload pairs the catalog entry's code with the chosen area id and
                        // the three typed fields under fixed snake_case keys.
                        runCatching { CitizenWasteApi.submit(JSONObject().put("service_code", service.optString("code")).put("jurisdiction_id", jurisdiction).put("subject", subject).put("address", address).put("description", description)) }
                            .onSuccess { document -> message = document.optString("message", "Submitted."); selected = null; reload() }
                            .onFailure { error = it.message }
                        // Runs after both outcomes. On failure this re-enables Submit and
                        // dismissal, and the dialog stays open with the typed input intact.
                        saving = false
                    }
                }, enabled = !saving && jurisdiction.isNotBlank() && subject.isNotBlank() && address.isNotBlank() && description.isNotBlank()) { if (saving) CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp) else Text("Submit") }
            },
            dismissButton = { TextButton(onClick = { selected = null }, enabled = !saving) { Text("Cancel") } }
        )
    }
}
