/*
 * Builds a tabbed environment screen that fetches a summary JSON object on first composition,
 * keeps it in state, and hands the same object to the Home, Environment and Map tabs, which each
 * read their own keys and arrays from it. The envText and envObjects helpers turn missing fields
 * and arrays into a dash and empty lists, so each tab can render from partial or absent data. The
 * dash also acts as a no-value marker that the map filter and EnvCard test for. The Report and
 * Profile tabs share one private SharedPreferences file through the "receipt" key. Home and Report
 * call back into refresh to reload the summary.
 */
package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Returns the field's text, or a dash when it is blank.
private fun JSONObject.envText(key: String): String = optString(key).ifBlank { "—" }

/**
 * Converts a possibly null array into a list with one entry per index. A null array gives an empty
 * list, and any element that is not an object becomes an empty JSONObject. So [{...}, null, 5]
 * yields three entries, and the last two read as dashes through envText. Keeping the slot instead
 * of dropping it preserves the array's length.
 */
private fun JSONArray?.envObjects(): List<JSONObject> = buildList {
    if (this@envObjects == null) return@buildList
    for (i in 0 until length()) add(optJSONObject(i) ?: JSONObject())
}

/**
 * Owns the summary state for every tab. open and onAction are only forwarded to the Animals tab.
 */
@Composable
fun CitizenEnvironmentScreen(open: (Entry) -> Unit, onAction: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered so the same preferences handle is passed to Report and Profile across
    // recompositions, and both read the "receipt" key from this file.
    val prefs = remember { context.getSharedPreferences("talsadex_environment", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val tabs = listOf("Home", "Environment", "Waste", "Animals", "Report", "Map", "Profile")
    var tab by remember { mutableStateOf("Home") }
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Launches the summary fetch in the screen's coroutine scope. It clears error first and resets
    // loading after either outcome. On failure root keeps its previous value, so a failed reload
    // leaves the last good data on screen with the message above it.
    fun refresh() {
        scope.launch {
            loading = true
            error = null
            runCatching { CitizenEnvironmentApi.summary() }
                .onSuccess { root = it }
                .onFailure { error = it.message }
            loading = false
        }
    }
    // Keyed on Unit, so the initial fetch runs once when the screen enters composition, not on
    // each recomposition or tab change.
    LaunchedEffect(Unit) { refresh() }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Environment", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Environment · animals · biodiversity · pollution · conservation", color = Color(0xFF667085), fontSize = 11.sp)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selected tab is drawn as a filled Button and the rest as outlined ones. Tapping
            // only swaps the tab string, so switching tabs never refetches.
            for (item in tabs) {
                if (item == tab) {
                    Button(onClick = { tab = item }) {
                        Text(item, fontSize = 10.sp)
                    }
                } else {
                    OutlinedButton(onClick = { tab = item }) {
                        Text(item, fontSize = 10.sp)
                    }
                }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(12.dp)) }
        // The progress bar replaces content only before the first successful load, and later
        // refreshes keep showing the existing root while loading is true. If the first load fails,
        // loading ends with root still null, so the tabs render from an empty object and show
        // their empty-state messages.
        if (loading && root == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            val obj = root ?: JSONObject()
            // Tab strings are matched exactly against the names in the tabs list, and any other
            // value renders nothing below the tab row.
            when (tab) {
                "Home" -> EnvironmentHome(obj) { refresh() }
                "Environment" -> EnvironmentConditions(obj)
                "Waste" -> CitizenWasteScreen()
                "Animals" -> CitizenPetsScreen(open = open, onAction = onAction)
                "Report" -> EnvironmentReport(prefs) { refresh() }
                "Map" -> EnvironmentMap(obj)
                "Profile" -> EnvironmentProfile(prefs)
                else -> {}
            }
        }
    }
}

/**
 * Reads the counts object for the banner and metrics, and the alerts and conservation arrays for
 * the two card lists. A missing counts object yields dashes in the banner and zeros in the
 * metrics.
 */
@Composable
private fun EnvironmentHome(obj: JSONObject, onRefresh: () -> Unit) {
    val counts = obj.optJSONObject("counts") ?: JSONObject()
    val alerts = obj.optJSONArray("alerts").envObjects()
    val conservation = obj.optJSONArray("conservation").envObjects()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = Color(0xFF021628),
                contentColor = Color.White,
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(counts.envText("status"), color = Color(0xFF34D399), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Text(counts.envText("headline"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
                    Text(counts.envText("advice"), color = Color(0xFFD1D5DB), fontSize = 11.sp)
                    Text("Self-help: ${counts.envText("mode")}", color = Color(0xFF34D399), fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                // optInt returns 0 when the key is missing or not numeric, so absent counts show
                // as 0 rather than a dash.
                EnvMetric("Protected areas", counts.optInt("protectedAreas"), Modifier.weight(1f))
                EnvMetric("Monitors", counts.optInt("environmentalMonitors"), Modifier.weight(1f))
            }
        }
        item {
            // Runs the parent's refresh, which relaunches the summary fetch and updates every tab
            // that reads root.
            Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
                Text("Refresh from region services")
            }
        }
        // Alert cards always show their detail line, because composed text such as "Severity — ·
        // —" never equals the bare dash that EnvCard hides.
        if (alerts.isEmpty()) item { EnvEmpty("No alerts or incidents in your configured region.") } else items(alerts) { EnvCard(it.envText("title"), "Severity ${it.envText("severity")} · ${it.envText("region")}", it.envText("status")) }
        item { Text("Conservation & biodiversity status", fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp)) }
        if (conservation.isEmpty()) item { EnvEmpty("No conservation alerts from configured open-data feeds.") } else items(conservation) { EnvCard(it.envText("title"), it.envText("region"), it.envText("type")) }
    }
}

/**
 * Lists monitoring records and protected areas from the summary. Each record's pollutant becomes
 * the card title, and the station, value and unit are joined into one detail line.
 */
@Composable
private fun EnvironmentConditions(obj: JSONObject) {
    val measurements = obj.optJSONArray("measurements").envObjects()
    val areas = obj.optJSONArray("protectedAreas").envObjects()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item { Text("Environmental conditions", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        item { Text("Latest configured nearby environmental monitoring records.", color = Color(0xFF667085), fontSize = 10.sp) }
        // Only the first 100 measurements are rendered, in array order. A record missing all three
        // detail fields shows "— — —", which is still displayed.
        if (measurements.isEmpty()) item { EnvEmpty("No recent nearby environmental monitoring feed configured.") } else items(measurements.take(100)) { EnvCard(it.envText("pollutant"), "${it.envText("station_name")} ${it.envText("value")} ${it.envText("unit")}", it.envText("health_implication")) }
        item { Text("Protected areas", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp)) }
        if (areas.isEmpty()) item { EnvEmpty("No nearby protected-area data configured.") } else items(areas) { EnvCard(it.envText("name"), it.envText("protection_notes"), it.envText("protection_status")) }
    }
}

/**
 * Collects a concern category and free-text fields, then submits them. When the failure message
 * mentions being offline, it hands the same data to the report queue instead.
 */
@Composable
private fun EnvironmentReport(prefs: SharedPreferences, onRefresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    var type by remember { mutableStateOf("AIR_POLLUTION") }
    var location by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var attestation by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    // The chosen string is passed unchanged as the first argument of the report call, and
    // AIR_POLLUTION is preselected.
    val types = listOf(
        "AIR_POLLUTION",
        "WATER_POLLUTION",
        "ILLEGAL_DUMPING",
        "HAZARDOUS_WASTE",
        "SOIL_CONTAMINATION",
        "CHEMICAL_RELEASE",
        "HABITAT_DESTRUCTION",
        "ILLEGAL_LOGGING",
        "WILDLIFE_DISTURBANCE",
        "ANIMAL_CRUELTY",
        "ANIMAL_NEGLECT",
        "INJURED_ANIMAL",
        "STRAY_ANIMAL",
        "WILDLIFE_TRAFFICKING",
        "ANIMAL_DISEASE_BIOSECURITY"
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text("Report an environmental or animal concern", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(
                "Choose a category, describe the concern, upload optional evidence if needed, and submit. " +
                    "Emergency danger to people or urgent wildlife risk must be reported through local emergency services. " +
                    "Talsadex does not capture photos automatically, scan animals, diagnose illness, or verify a report until it is reviewed.",
                color = Color(0xFF667085),
                fontSize = 10.sp
            )
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(types) { value ->
                    FilterChip(selected = type == value, onClick = { type = value }, label = { Text(value, fontSize = 9.sp) })
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(location, { location = it }, label = { Text("Location or place ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Only the label depends on the chosen type, and the value is sent the same way
                // for every type.
                OutlinedTextField(
                    detail,
                    { detail = it },
                    label = {
                        Text(
                            when (type) {
                                "INJURED_ANIMAL" -> "Species category or photo note"
                                "STRAY_ANIMAL" -> "Number of animals or caution note"
                                else -> "Category / photo note"
                            }
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(description, { description = it }, label = { Text("Description") }, minLines = 4, maxLines = 8, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(attestation, { attestation = it }, label = { Text("Attestation") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                result?.let {
                    Text(it, color = Color(0xFF047857), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // Submission is enabled only when location, description and attestation are
                // non-blank, so detail may be left empty.
                Button(onClick = {
                    scope.launch {
                        // The stored receipt, or an empty string when none has been saved, is sent
                        // with the direct report and with any queued copy. The receipt the server
                        // answers with is kept for the Profile tab.
                        val receipt = prefs.getString("receipt", "") ?: ""
                        // result receives one of three values. It gets the success text after the
                        // call returns and refresh is started, or the queued text when the
                        // exception message contains "offline" in any case. Otherwise it gets the
                        // raw exception message, and a null message hides the line.
                        result = runCatching {
                            prefs.edit().putString("receipt", CitizenEnvironmentApi.report(type, receipt, location, location, detail, description, attestation).optString("receiptToken", receipt)).apply()
                            // Reached only when the report call returns without throwing, so a
                            // failed submit does not reload the summary.
                            onRefresh()
                            "Report submitted automatically."
                        }.getOrElse {
                            if (it.message?.contains("offline", ignoreCase = true) == true) {
                                // Takes the same text arguments as the direct call, with
                                // ReportKind.ENVIRONMENT in place of the selected type.
                                CitizenReportsApi.enqueue(ReportKind.ENVIRONMENT, receipt, location, location, detail, description, attestation)
                                "Offline report queued and will submit when the network returns."
                            } else {
                                it.message
                            }
                        }
                    }
                }, enabled = location.isNotBlank() && description.isNotBlank() && attestation.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Submit environmental report") }
            }
        }
    }
}

/**
 * Gathers alerts, protected areas and monitoring stations that carry a place_id into one list of
 * (kind, title, id) triples, in that order.
 */
@Composable
private fun EnvironmentMap(obj: JSONObject) {
    val rows = buildList {
        // Filtering on the dash drops records whose place_id is missing or blank, since envText
        // maps both to the dash.
        obj.optJSONArray("alerts").envObjects().filter { it.envText("place_id") != "—" }.forEach { add(Triple("Incident", it.envText("title"), it.envText("place_id"))) }
        obj.optJSONArray("protectedAreas").envObjects().filter { it.envText("place_id") != "—" }.forEach { add(Triple("Protected area", it.envText("name"), it.envText("place_id"))) }
        // take(50) applies after the filter, so up to 50 stations that have a place_id are listed,
        // while alerts and areas are not capped.
        obj.optJSONArray("measurements").envObjects().filter { it.envText("place_id") != "—" }.take(50).forEach { add(Triple("Monitoring", it.envText("station_name"), it.envText("place_id"))) }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item {
            Text("Environmental map places", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text("These identifiers are returned by configured nearby environmental services.", color = Color(0xFF667085), fontSize = 10.sp)
        }
        if (rows.isEmpty()) item { EnvEmpty("No configured environmental map places were returned.") } else items(rows) { (type, title, id) ->
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE5E7EB)),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(Modifier.padding(13.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("$type · $id", color = Color(0xFF667085), fontSize = 9.sp)
                    }
                    AssistChip(onClick = {}, label = { Text("View") })
                }
            }
        }
    }
}

/**
 * Loads a reporter profile by receipt code and shows its name, status and trust score.
 */
@Composable
private fun EnvironmentProfile(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    // Starts from the receipt saved under the key the Report tab reads. Edits in the field stay in
    // this state and are not written to the preferences.
    var receipt by remember { mutableStateOf(prefs.getString("receipt", "") ?: "") }
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Citizen reporter profile", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text("Returning reporters can enter their receipt to load their identity and anonymity status. No account, phone number, or extra identity detail is required.", color = Color(0xFF667085), fontSize = 10.sp)
                OutlinedTextField(receipt, { receipt = it }, label = { Text("Receipt / profile code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.sp) }
                // A new load clears the old error first. On failure profile keeps its earlier
                // value, so the previous card stays visible beneath the message.
                Button(onClick = { scope.launch {
                    err = null
                    runCatching { CitizenEnvironmentApi.profile(receipt) }.onSuccess { profile = it }.onFailure { err = it.message }
                } }, enabled = receipt.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Load profile") }
            }
        }
        profile?.let { p ->
            item {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = Color(0xFFF8FAFC),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(p.envText("display_name"), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text("Status: ${p.envText("status")}", fontSize = 11.sp)
                        // optInt yields 0 when trust_score is missing or not numeric.
                        Text("Trust: ${p.optInt("trust_score")}", fontSize = 11.sp)
                        // Fixed text shown for any loaded profile, whatever fields the response
                        // contains.
                        Text("Anonymous reporter controls enabled", color = Color(0xFF065F46), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Shows a number above its label. The caller's modifier carries the weight, so the two metrics on
 * the Home tab split their row equally.
 */
@Composable
private fun EnvMetric(label: String, value: Int, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, color = Color.White, shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
        Column(Modifier.padding(11.dp)) {
            Text(value.toString(), fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(label, color = Color(0xFF667085), fontSize = 9.sp)
        }
    }
}

/**
 * The title is always shown, while detail and state are hidden when blank or exactly equal to the
 * dash from envText. Composed text that merely contains dashes, like "— — —", still appears.
 */
@Composable
private fun EnvCard(title: String, detail: String, state: String) {
    Surface(color = Color.White, shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (detail.isNotBlank() && detail != "—") Text(detail, color = Color(0xFF667085), fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
            }
            if (state.isNotBlank() && state != "—") AssistChip(onClick = {}, label = { Text(state) })
        }
    }
}

/**
 * Grey placeholder used wherever a list has no entries, filling the width so it lines up with the
 * cards it replaces.
 */
@Composable
private fun EnvEmpty(text: String) {
    Surface(shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA), modifier = Modifier.fillMaxWidth()) {
        Text(text, color = Color(0xFF667085), fontSize = 11.sp, modifier = Modifier.padding(16.dp))
    }
}
