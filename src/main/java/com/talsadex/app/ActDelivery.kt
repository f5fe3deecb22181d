/*
 * Fetches the enacted-act registry from a JSON endpoint and shows it as a searchable Compose list
 * whose cards expand. fetchCitizenActs runs on the IO dispatcher and maps each "acts" entry and
 * its "serviceExamples" into CitizenAct and ActLink values. CitizenActDeliveryScreen calls it from
 * a LaunchedEffect keyed on a retry counter, and keeps the result, the loading flag and the error
 * message in remembered state. The search query filters that list on every recomposition, and at
 * most one act card is expanded at a time. Tapping a linked service either hands onOpen an Entry
 * from a catalog name match or invokes ActOpenServiceAction.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The act registry's colours (only this screen uses them).
private val NavyInk = Color(0xFF102A5C)
private val Muted = Color(0xFF667085)
private val Amber = Color(0xFFB54708)
private val Teal = Color(0xFF00A7A0)
private val PublicBlue = Color(0xFF3158A6)

/**
 * The blocking HTTP call and the JSON parsing run on Dispatchers.IO, so a composition coroutine
 * can call this directly. A non-200 status, a timeout, malformed JSON or a missing "acts" array
 * each surface as a thrown exception for the caller to catch.
 */
private suspend fun fetchCitizenActs(): List<CitizenAct> = withContext(Dispatchers.IO) {
    val connection = URL("https://state.civic-portal.example/api/v1/?action=act_implementation")
        .openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    // Connecting may take up to 10 s, and each read may block up to 20 s, before a
    // SocketTimeoutException is thrown.
    connection.connectTimeout = 10_000
    connection.readTimeout = 20_000
    connection.setRequestProperty("Accept", "application/json")
    try {
        val code = connection.responseCode
        // Only 200 counts as success. For example, a 503 becomes an IllegalStateException whose
        // message "Act service registry unavailable (503)" is the text the screen's error card
        // shows.
        if (code != HttpURLConnection.HTTP_OK) {
            error("Act service registry unavailable ($code)")
        }
        val payload = connection.inputStream.bufferedReader().use { it.readText() }
        // getJSONArray throws if "acts" is absent or is not an array. The per-act fields below use
        // opt* getters instead, so a missing field becomes "" or 0 rather than failing the whole
        // load.
        val array = JSONObject(payload).getJSONArray("acts")
        (0 until array.length()).map { i ->
            val act = array.getJSONObject(i)
            // An act without "serviceExamples" gets an empty linked list instead of an error.
            val services = act.optJSONArray("serviceExamples") ?: JSONArray()
            CitizenAct(
                id = act.optString("id"),
                number = act.optInt("number"),
                title = act.optString("title"),
                sections = act.optInt("sections"),
                services = act.optInt("registeredServices"),
                linked = (0 until services.length()).map { j ->
                    val item = services.getJSONObject(j)
                    ActLink(
                        item.optString("id"),
                        item.optString("name"),
                        item.optString("agency"),
                        item.optString("domain"),
                        item.optString("appSurface"),
                        item.optString("trigger"),
                        item.optString("userInputs"),
                        item.optString("evidence"),
                        item.optString("review"),
                    )
                },
            )
        }
    } finally {
        // This runs on both the success and the failure path, so the connection is released even
        // when parsing throws.
        connection.disconnect()
    }
}

@Composable
fun CitizenActDeliveryScreen(onOpen: (Entry) -> Unit) {
    val catalog by rememberCitizenCatalog()
    var acts by remember { mutableStateOf<List<CitizenAct>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Holds the id of the single open act, or null. Opening another act replaces the id, so only
    // one card shows its services at a time.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to restart the fetch; its value itself is never
    // read.
    var reloadToken by remember { mutableIntStateOf(0) }
    // Re-runs whenever Retry bumps reloadToken.
    LaunchedEffect(reloadToken) {
        // Both flags are reset before each attempt, so a retry clears the previous error card and
        // shows the loading line.
        loading = true
        error = null
        runCatching { fetchCitizenActs() }
            .onSuccess { acts = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Act services unavailable" }
        loading = false
    }
    // An act matches on its own id/title or on any linked service's title/id.
    val filtered = acts.filter { act ->
        act.id.contains(query, true) || act.title.contains(query, true) ||
            act.linked.any { it.title.contains(query, true) || it.id.contains(query, true) }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FB)),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text("ENACTED-ACT DELIVERY", color = Color(0xFF3158A6), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("Act services", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = NavyInk)
        }
        item {
            Text("Real-time registry for enacted Acts and their online services.", color = Muted)
        }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search Acts or services") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // This line shows only until the effect sets loading to false, after either success or
        // failure.
        if (loading) {
            item { Text("Loading current service registry…", color = Muted) }
        }
        error?.let {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Live Act services unavailable", fontWeight = FontWeight.Bold)
                        Text(it, color = Amber)
                        SmallButton("Retry") { reloadToken++ }
                    }
                }
            }
        }
        // Nothing below the search box and status appears until a load finishes with at least one
        // act. If the filter then leaves no match, only the hint line shows.
        if (!loading && acts.isNotEmpty()) {
            item {
                Text(
                    "Tap any Act to choose and file a linked application.",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            // LazyColumn keys must be unique, so each act id is expected to appear once in the
            // registry. The key keeps each item's identity stable as the filter adds or removes
            // acts.
            items(filtered, key = { it.id }) { act ->
                val open = expanded == act.id
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    ActPolicyBadge(act)
                                    Text(" ${act.id}KB", color = Muted, fontSize = 12.sp)
                                }
                                Text(act.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                Row(
                                    Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Both counts come from optInt, so absent fields display as "0
                                    // sections" and "0 live services". The services count is the
                                    // registry's registeredServices value, not the size of linked.
                                    InfoTag("${act.sections} sections")
                                    InfoTag("${act.services} live services")
                                    InfoTag("Preview only", Teal)
                                }
                            }
                            SmallButton(if (open) "Hide" else "View") {
                                // Tapping View on act B while act A is open sets expanded to B's
                                // id, which collapses A.
                                expanded = if (open) null else act.id
                            }
                        }
                        // When the act has no linked services, firstOrNull yields null and the
                        // Choose button does nothing.
                        if (open) {
                            // With no specific service chosen, the act's first linked service
                            // opens.
                            ActionButton("Choose online service") { act.linked.firstOrNull()?.let { ActOpenServiceAction(onOpen, it)() } }
                            act.linked.forEach { service ->
                                val matched = catalog.services.firstOrNull {
                                    it.name.equals(service.title, true)
                                }
                                // Tapping a service opens the first catalog service whose name
                                // matches case-insensitively, and falls back to the linked
                                // service's own id when none matches.
                                Card(
                                    Modifier.fillMaxWidth().clickable { matched?.let { onOpen(it.toEntry()) } ?: ActOpenServiceAction(onOpen, service)() },
                                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFF)),
                                    elevation = CardDefaults.cardElevation(0.dp),
                                ) {
                                    Row(
                                        Modifier.padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(
                                            Modifier.weight(1f),
                                            verticalArrangement = Arrangement.spacedBy(3.dp),
                                        ) {
                                            Text(service.title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                            Text(
                                                "${service.agency} · ${service.domain} · ${service.review}",
                                                color = Muted,
                                                fontSize = 11.sp,
                                            )
                                            Text("Evidence: ${service.evidence}", color = Muted, fontSize = 11.sp)
                                            // Trigger text is cut to its first 220 characters so a
                                            // long description cannot stretch the card; shorter
                                            // text shows in full.
                                            Text(service.trigger.take(220), fontSize = 11.sp)
                                        }
                                        Icon(
                                            Icons.Rounded.OpenInNew,
                                            contentDescription = null,
                                            tint = PublicBlue,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The act's number as a small navy label. */
@Composable
private fun ActPolicyBadge(act: CitizenAct) {
    Surface(shape = RoundedCornerShape(8.dp), color = NavyInk) {
        // act.number defaults to 0 when the registry omits it, so the badge then reads "Act 0".
        Text("Act ${act.number}", Modifier.padding(horizontal = 7.dp, vertical = 2.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun InfoTag(text: String, color: Color = Muted) {
    // The background is the text colour at 12% alpha, so each tag is a pale tint of its own text
    // colour. The default is Muted, and the "Preview only" tag passes Teal.
    Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.12f)) {
        Text(text, Modifier.padding(horizontal = 7.dp, vertical = 3.dp), color = color, fontSize = 11.sp)
    }
}

@Composable
private fun SmallButton(text: String, onClick: () -> Unit) {
    // The reduced padding keeps the Retry and View/Hide buttons compact beside the text they sit
    // next to.
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text(text, fontSize = 12.sp) }
}

@Composable
private fun ActionButton(text: String, onClick: () -> Unit) {
    // Unlike SmallButton, this fills the available width, so it spans the expanded act card.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}
