/*
 * Shows a tabbed Compose screen over one JSON workspace object loaded through
 * CitizenSocialApi.workspace(). CitizenSocialScreen keeps four pieces of state: the selected tab,
 * the last loaded root, a loading flag and an error message. Its local refresh function fills that
 * state from a coroutine, and every tab composable receives the same root. Each tab reads named
 * arrays with socObjects and fields with soc, then draws each array as a list of SocCard rows, or
 * as a SocEmpty placeholder when the array is empty.
 */
package com.talsadex.app

import androidx.compose.foundation.background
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
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Citizen Social Affairs module.
 */
@Composable
fun CitizenSocialScreen(onAction: (String) -> Unit) {
    // The labels also act as the keys matched in the when block below, so a label renamed here
    // without renaming its branch leaves that tab blank.
    val tabs = listOf("Home", "Family", "Care", "Cases", "Assistance", "Documents")
    var selected by remember { mutableStateOf("Home") }
    // Stays null until the first successful load; a later failed refresh does not clear it, so the
    // earlier data stays on screen under the error text.
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Clears the error before the call, so a success after a failure removes the old message, and
    // sets loading back to false after either outcome.
    fun refresh() {
        scope.launch {
            loading = true
            error = null
            // Every exception from the call is caught here and becomes the error text instead of
            // escaping the coroutine.
            runCatching { CitizenSocialApi.workspace() }
                .onSuccess { root = it }
                .onFailure { error = it.message }
            loading = false
        }
    }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition; further loads come only from the Home tab's Refresh button.
    LaunchedEffect(Unit) { refresh() }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Social Affairs", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Protection · family · care · assistance", color = Color(0xFF667085), fontSize = 11.sp)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            tabs.forEach { tab ->
                if (tab == selected) Button(onClick = { selected = tab }) { Text(tab, fontSize = 10.sp) }
                else OutlinedButton(onClick = { selected = tab }) { Text(tab, fontSize = 10.sp) }
            }
        }
        // Drawn above the content whether or not earlier data exists, so a failed refresh shows
        // the message together with stale results.
        error?.let { Text(it, Modifier.fillMaxWidth().padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // The progress bar replaces the content only before any data has arrived; during a later
        // refresh root is non-null, so the old tabs stay visible.
        if (loading && root == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // If the first load fails, root is null and loading is false, so each tab gets this
            // empty object and shows only its empty-state messages.
            val data = root ?: JSONObject()
            // A selected value that matches none of these branches draws nothing below the tab
            // row.
            when (selected) {
                "Home" -> SocialHome(data, ::refresh)
                "Family" -> SocialFamily(data)
                "Care" -> SocialCare(data)
                "Cases" -> SocialCases(data)
                "Assistance" -> SocialAssistance(data)
                "Documents" -> SocialDocuments(data)
            }
        }
    }
}

/**
 * The three counts are full array sizes, but the list shows at most 20 cases; with 35 cases the
 * metric reads 35 and only the first 20 cards appear.
 */
@Composable
private fun SocialHome(data: JSONObject, refresh: () -> Unit) {
    val cases = data.optJSONArray("cases").socObjects()
    val care = data.optJSONArray("care").socObjects()
    val assistance = data.optJSONArray("assistance").socObjects()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each metric takes weight(1f), so the three tiles split the row width equally.
                SocMetric("Open cases", cases.size, Modifier.weight(1f))
                SocMetric("Care", care.size, Modifier.weight(1f))
                SocMetric("Assistance", assistance.size, Modifier.weight(1f))
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = refresh, Modifier.weight(1f)) { Text("Refresh") }
                OutlinedButton(onClick = { }, Modifier.weight(1f)) { Text("Ministry Desktop") }
            }
        }
        // Either the single placeholder item or the case cards are added, never both.
        if (cases.isEmpty()) item { SocEmpty("No social-affairs cases are recorded yet.") }
        else items(cases.take(20)) { item ->
            SocCard(item.soc("category"), item.soc("case_no"), item.soc("priority_level"))
        }
    }
}

/**
 * The family and dependants arrays get separate sections, and each section falls back to its own
 * placeholder independently.
 */
@Composable
private fun SocialFamily(data: JSONObject) {
    val family = data.optJSONArray("family").socObjects()
    val dependants = data.optJSONArray("dependants").socObjects()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item { Text("Family cases", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        item { Text("Children, dependants and vulnerable household members linked to recorded social cases.", color = Color(0xFF667085), fontSize = 11.sp) }
        if (family.isEmpty()) item { SocEmpty("No linked family members recorded.") }
        else items(family) { item ->
            SocCard(item.soc("name"), item.soc("relationship"), item.soc("priority"))
        }
        // The top padding separates this header from the last card or placeholder of the family
        // section.
        item { Text("Dependants", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp)) }
        if (dependants.isEmpty()) item { SocEmpty("No dependants recorded.") }
        else items(dependants) { item ->
            SocCard(item.soc("name"), item.soc("case_no"), item.soc("priority"))
        }
    }
}

/**
 * Lists care records, placements and home visits one after another in a single scrolling list,
 * with a header between sections.
 */
@Composable
private fun SocialCare(data: JSONObject) {
    val care = data.optJSONArray("care").socObjects()
    val placements = data.optJSONArray("placements").socObjects()
    val visits = data.optJSONArray("visits").socObjects()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item {
            Text("Care support", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Counselling, psychosocial support, case-management and social-work actions.", color = Color(0xFF667085), fontSize = 11.sp)
        }
        if (care.isEmpty()) item { SocEmpty("No care or counselling records recorded.") }
        else items(care) { item ->
            SocCard(item.soc("title"), item.soc("case_no"), item.soc("status"))
        }
        item { Text("Protection placements", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp)) }
        if (placements.isEmpty()) item { SocEmpty("No placement cases are open.") }
        else items(placements) { item ->
            SocCard(item.soc("name"), item.soc("case_no"), item.soc("status"))
        }
        item { Text("Home visits", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp)) }
        // For visits the case number is the card title, the visit date is the detail line and the
        // outcome goes in the chip.
        if (visits.isEmpty()) item { SocEmpty("No home visits recorded.") }
        else items(visits) { item ->
            SocCard(item.soc("case_no"), item.soc("visit_date"), item.soc("outcome"))
        }
    }
}

/**
 * Uses the same fields as the Home list but without the 20-item cap, so every case in the array is
 * shown.
 */
@Composable
private fun SocialCases(data: JSONObject) {
    val cases = data.optJSONArray("cases").socObjects()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item {
            Text("Social Affairs cases", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Recent social-affairs register entries with citizen, category and priority.", color = Color(0xFF667085), fontSize = 11.sp)
        }
        if (cases.isEmpty()) item { SocEmpty("No social-affairs cases are recorded.") }
        else items(cases) { item ->
            SocCard(item.soc("category"), item.soc("case_no"), item.soc("priority_level"))
        }
    }
}

/**
 * These records carry case_ref rather than the case_no used on the other tabs, so the detail line
 * reads that key.
 */
@Composable
private fun SocialAssistance(data: JSONObject) {
    val assistance = data.optJSONArray("assistance").socObjects()
    val plans = data.optJSONArray("plans").socObjects()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item {
            Text("Assistance requests", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Economic, national and United Nations assistance records linked to social cases.", color = Color(0xFF667085), fontSize = 11.sp)
        }
        if (assistance.isEmpty()) item { SocEmpty("No assistance records recorded.") }
        else items(assistance) { item ->
            SocCard(item.soc("assistance_type"), item.soc("case_ref"), item.soc("status"))
        }
        item { Text("Care and protection plans", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp)) }
        if (plans.isEmpty()) item { SocEmpty("No care plans recorded.") }
        else items(plans) { item ->
            SocCard(item.soc("plan_title"), item.soc("case_ref"), item.soc("status"))
        }
    }
}

/**
 * The detail line shows the record the file is attached to, and the chip shows its status.
 */
@Composable
private fun SocialDocuments(data: JSONObject) {
    val docs = data.optJSONArray("documents").socObjects()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item {
            Text("Social documents", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Case files, reports and beneficiary documentation visible to the current portal user.", color = Color(0xFF667085), fontSize = 11.sp)
        }
        if (docs.isEmpty()) item { SocEmpty("No social documents are recorded.") }
        else items(docs) { item ->
            SocCard(item.soc("file_name"), item.soc("attached_to_name"), item.soc("status"))
        }
    }
}

/**
 * The caller passes a modifier carrying its weight, so the tile's width comes from the parent Row.
 */
@Composable
private fun SocMetric(label: String, value: Int, modifier: Modifier = Modifier) {
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) {
        Column(Modifier.padding(12.dp)) {
            Text(value.toString(), fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(label, color = Color(0xFF667085), fontSize = 9.sp)
        }
    }
}

/**
 * Title and detail fill the remaining width through weight(1f), so the chip stays at the right
 * edge.
 */
@Composable
internal fun SocCard(title: String, detail: String, state: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) {
        Row(Modifier.fillMaxWidth().padding(13.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, color = Color(0xFF667085), fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // soc returns a dash for missing or blank fields, so this check hides the chip in that
            // case as well as for a blank string; the chip's click does nothing.
            if (state.isNotBlank() && state != "—") AssistChip(onClick = { }, label = { Text(state, fontSize = 9.sp) })
        }
    }
}

/**
 * Uses a flat grey surface with no elevation, which sets it apart from the white SocCard tiles.
 */
@Composable
internal fun SocEmpty(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA)) {
        Text(text, Modifier.padding(16.dp), color = Color(0xFF667085), fontSize = 11.sp)
    }
}

// Missing arrays give an empty list; non-object entries become empty objects.
private fun JSONArray?.socObjects(): List<JSONObject> = buildList {
    // A null receiver exits the builder at once, leaving the list empty.
    val array = this@socObjects ?: return@buildList
    // The list keeps one entry per array slot, so counts match the JSON array length;
    // [{"name":"A"}, 5] gives two cards, and every field of the second reads as a dash.
    for (i in 0 until array.length()) add(array.optJSONObject(i) ?: JSONObject())
}

/**
 * optString yields an empty string for an absent key, so both absent and whitespace-only values
 * come out as the dash that SocCard checks for.
 */
internal fun JSONObject.soc(k: String): String =
    optString(k).takeUnless { it.isBlank() } ?: "—"
