/*
 * Renders a tabbed development dashboard that loads one summary JSON object through
 * CitizenDevelopmentApi and hands it to one panel per tab, plus a form that sends infrastructure
 * reports. CitizenDevelopmentScreen owns the shared state: the loaded root object, the loading and
 * error flags, the selected tab, a coroutine scope and a private SharedPreferences file. Its
 * refresh() reloads the root and is passed to the Overview and Report panels. The read-only panels
 * pull arrays out of the root with devObjects and render fields through dev(), so absent or null
 * values arrive as an em dash, which DevRow and DevMap treat as having no value. The Report panel
 * sends its form through submitDevelopmentReport, stores the returned receipt in the preferences
 * and then triggers a refresh.
 */
package com.talsadex.app

import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared palette for every panel here: DevInk for headings and values, DevMuted for secondary
 * lines, DevBlue for chip labels and the report message.
 */
private val DevInk = Color(0xFF101828)
private val DevMuted = Color(0xFF667085)
private val DevBlue = Color(0xFF175CD3)

/**
 * A null array yields an empty list, and an element that is not an object becomes an empty
 * JSONObject so positions stay aligned; such an entry renders with "—" in every field, and its
 * DevRow shows no chip.
 */
private fun devObjects(array: JSONArray?): List<JSONObject> =
    buildList { if (array != null) for (index in 0 until array.length()) add(array.optJSONObject(index) ?: JSONObject()) }

// Blank and JSON null values are shown as an em dash.
internal fun JSONObject.dev(key: String): String =
    optString(key).takeIf { it.isNotBlank() && !isNull(key) } ?: "—"

/**
 * Entry composable for the whole section; onAction is accepted but not used by any code here.
 */
@Composable
fun CitizenDevelopmentScreen(onAction: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered so the preferences file holding the last report receipt is opened once per
    // composition, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("talsadex_development", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Tab state is matched by these exact strings in the when below, so a label renamed here must
    // also be renamed there or that tab renders nothing.
    val tabs = listOf("Overview", "Projects", "Infrastructure", "Road Works", "Report", "Map")
    var tab by remember { mutableStateOf("Overview") }
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Every call starts a new coroutine in the screen scope; calls that overlap each write root,
    // error and loading in whatever order they finish.
    fun refresh() {
        scope.launch {
            loading = true
            // The error is cleared before the request. On failure the previous root is kept, so
            // stale data stays visible under the message; an exception with no message leaves
            // error null and shows no text.
            error = null
            runCatching { CitizenDevelopmentApi.summary() }.onSuccess { root = it }.onFailure { error = it.message }
            loading = false
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Development", color = DevInk, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Public infrastructure · roads · public works · maintenance", color = DevMuted, fontSize = 11.sp)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected tab is drawn as a filled Button and the others as outlined ones;
            // clicking any button only changes tab and does not reload.
            for (item in tabs) {
                if (item == tab) Button(onClick = { tab = item }) { Text(item, fontSize = 10.sp) }
                else OutlinedButton(onClick = { tab = item }) { Text(item, fontSize = 10.sp) }
            }
        }
        error?.let { Text(it, Modifier.fillMaxWidth().padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // The progress bar replaces the panels only before any data exists; later refreshes keep
        // the old root on screen while loading is true.
        if (loading && root == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else {
            // root is still null here only when the first load failed, so the panels get an empty
            // object and show their empty states or zero counts.
            val data = root ?: JSONObject()
            when (tab) {
                "Overview" -> DevOverview(data, ::refresh)
                "Projects" -> DevProjects(data)
                "Infrastructure" -> DevInfrastructure(data)
                "Road Works" -> DevRoadWorks(data)
                "Report" -> DevReport(prefs, scope, ::refresh)
                "Map" -> DevMap(data)
            }
        }
    }
}

@Composable
private fun DevOverview(data: JSONObject, onRefresh: () -> Unit) {
    // optInt returns 0 for a missing count, so a summary without "counts" shows six zero metrics
    // rather than failing.
    val counts = data.optJSONObject("counts") ?: JSONObject()
    val projects = devObjects(data.optJSONArray("projects"))
    val works = devObjects(data.optJSONArray("roadWorks"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each metric takes weight 1f, so the three cards in a row split the width
                // equally.
                DevMetric("Projects", counts.optInt("publicProjects"), Modifier.weight(1f))
                DevMetric("Reported", counts.optInt("infrastructureReports"), Modifier.weight(1f))
                DevMetric("Active", counts.optInt("activeWork"), Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DevMetric("Completed", counts.optInt("completed"), Modifier.weight(1f))
                DevMetric("My reports", counts.optInt("reportRecords"), Modifier.weight(1f))
                DevMetric("Map", counts.optInt("mapItems"), Modifier.weight(1f))
            }
        }
        item { Button(onClick = onRefresh, Modifier.fillMaxWidth()) { Text("Refresh") } }
        // The list is capped at the first 50 projects; with 80 projects, take(50).size is 50 and
        // indexes 0 to 49 read the full list directly.
        if (projects.isEmpty()) item { DevEmpty("No published development projects are available yet.") }
        else items(projects.take(50).size) { DevRow(projects[it].dev("name"), projects[it].dev("status"), projects[it].dev("priority")) }
        // The road-works heading and its rows appear only when there is at least one work, capped
        // at 25 rows.
        if (works.isNotEmpty()) {
            item { Text("Active public road works", color = DevInk, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            items(works.take(25).size) { index ->
                val item = works[index]
                // The detail line joins road, start and end as "road · start - end", and any
                // missing part shows as "—".
                DevRow(item.dev("title"), "${item.dev("road_name")} · ${item.dev("start_date")} - ${item.dev("end_date")}", item.dev("risk_level"))
            }
        }
    }
}

@Composable
private fun DevProjects(data: JSONObject) {
    val items = devObjects(data.optJSONArray("projects"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Public development projects", color = DevInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("Read-only public disclosure", color = DevMuted, fontSize = 11.sp) }
        // Unlike the overview, every project is listed with no cap; the place_id appears in the
        // detail line.
        if (items.isEmpty()) item { DevEmpty("No development projects are currently published.") } else items(items.size) { DevRow(items[it].dev("name"), "${items[it].dev("project_type")} · ${items[it].dev("place_id")}", items[it].dev("status")) }
    }
}

@Composable
private fun DevInfrastructure(data: JSONObject) {
    val assets = devObjects(data.optJSONArray("infrastructure"))
    val roads = devObjects(data.optJSONArray("roads"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Public infrastructure and roads", color = DevInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("Assets · roads · maintenance indicators", color = DevMuted, fontSize = 11.sp) }
        // Assets show an empty-state card when absent, but roads are skipped entirely when there
        // are none, including their heading.
        if (assets.isEmpty()) item { DevEmpty("No public infrastructure assets are currently available.") } else items(assets.size) { DevRow(assets[it].dev("name"), "${assets[it].dev("asset_type")} · ${assets[it].dev("place_id")}", assets[it].dev("status")) }
        if (roads.isNotEmpty()) { item { Text("Road network", color = DevInk, fontSize = 17.sp, fontWeight = FontWeight.Bold) }; items(roads.size) { DevRow(roads[it].dev("road_name"), "${roads[it].dev("road_class")} · ${roads[it].dev("place_id")}", roads[it].dev("maintenance_status")) } }
    }
}

@Composable
private fun DevRoadWorks(data: JSONObject) {
    val items = devObjects(data.optJSONArray("roadWorks"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Public road work schedule", color = DevInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("Announced and active public works", color = DevMuted, fontSize = 11.sp) }
        // Lists every road work from the same "roadWorks" array the overview caps at 25, with the
        // risk level as the chip.
        if (items.isEmpty()) item { DevEmpty("No road works are currently published.") } else items(items.size) { DevRow(items[it].dev("title"), "${items[it].dev("road_name")} · ${items[it].dev("start_date")} to ${items[it].dev("end_date")}", items[it].dev("risk_level")) }
    }
}

@Composable
private fun DevReport(prefs: SharedPreferences, scope: CoroutineScope, onRefresh: () -> Unit) {
    // All form state is remembered inside this composable, so switching to another tab removes it
    // from composition and discards any text not yet submitted.
    var selectedType by remember { mutableStateOf("POTHOLE") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var landmarks by remember { mutableStateOf("") }
    var description2 by remember { mutableStateOf("") }
    // Kept as a MutableState object, not only a delegate, so the same holder can be passed to
    // DevReportTrackItem along with trackState.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Read from preferences when the panel enters composition; a missing key or a null result both
    // become an empty string.
    var receipt by remember { mutableStateOf(prefs.getString("receipt", "") ?: "") }
    // The track field starts from the saved receipt; each new receipt is put into it on submit.
    val trackState = remember { mutableStateOf(receipt) }
    // The chosen string is sent unchanged as report_type, and POTHOLE is preselected.
    val types = listOf("POTHOLE", "ROAD_DAMAGE", "SIDEWALK_DAMAGE", "DRAINAGE", "FLOOD_CONTROL", "BRIDGE", "PUBLIC_STRUCTURE", "PUBLIC_WORKS", "OTHER_INFRASTRUCTURE")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item { Text("Report public infrastructure", color = DevInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("City-verified pin recommended. Do not include private personal data.", color = DevMuted, fontSize = 11.sp) }
        item {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (type in types) { if (type == selectedType) Button(onClick = { selectedType = type }) { Text(type, fontSize = 9.sp) } else OutlinedButton(onClick = { selectedType = type }) { Text(type, fontSize = 9.sp) } }
            }
        }
        item {
            OutlinedTextField(title, { title = it }, label = { Text("Infrastructure title") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("Public description") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
            OutlinedTextField(place, { place = it }, label = { Text("Place ID / location pin") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(contact, { contact = it }, label = { Text("Public contact optional") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(landmarks, { landmarks = it }, label = { Text("Landmarks") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            OutlinedTextField(description2, { description2 = it }, label = { Text("Additional public notes") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            // Fields are sent as typed, with blank ones as empty strings; the message is cleared
            // first so an old result is not shown while the request runs.
            Button(onClick = {
                message = null
                scope.launch {
                    runCatching {
                        submitDevelopmentReport(selectedType, title, description, place, contact, landmarks, description2)
                    }.onSuccess { result ->
                        receipt = result.optString("receipt")
                        trackState.value = receipt
                        // apply() writes asynchronously, so the receipt persists for the next
                        // visit without blocking the click handler.
                        prefs.edit().putString("receipt", receipt).apply()
                        // Fields are cleared only on success; after a failure the typed values
                        // remain so the user can retry.
                        title = ""; description = ""; place = ""; contact = ""; landmarks = ""; description2 = ""
                        message = "Submitted as public pending. Reference: $receipt"
                        // Reloads the summary so counts such as "My reports" reflect the new
                        // report.
                        onRefresh()
                    }.onFailure { message = it.message }
                }
            }, Modifier.fillMaxWidth()) { Text("Submit public report") }
        }
        item {
            message?.let { Text(it, Modifier.padding(top = 8.dp), color = DevBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            // The saved receipt is shown only when it is non-blank, so nothing appears before the
            // first successful submit.
            receipt.takeIf { it.isNotBlank() }?.let { Text("Saved receipt: $it", Modifier.padding(top = 8.dp), color = DevMuted, fontSize = 10.sp) }
        }
        // Passes the same state holders this form writes, not their current values, together with
        // the screen scope.
        item { DevReportTrackItem(scope, trackState, messageState)(this) }
    }
}

/** The Report tab's form as one report_create body; the answer carries the receipt. */
private suspend fun submitDevelopmentReport(type: String, title: String, description: String, place: String, contact: String, landmarks: String, notes: String): JSONObject =
    CitizenDevelopmentApi.report(JSONObject().put("report_type", type).put("title", title).put("description", description).put("place_id", place).put("contact", contact).put("landmarks", landmarks).put("notes", notes))

@Composable
private fun DevMap(data: JSONObject) {
    val items = buildList {
        // Only entries with a non-blank place_id are listed, because dev() returns "—" for blank
        // or null values. Changing the placeholder in dev() would silently break this filter and the chip
        // check in DevRow. The list order is projects, then road works, then infrastructure.
        devObjects(data.optJSONArray("projects")).filter { it.dev("place_id") != "—" }.forEach { add(Triple("Project", it.dev("name"), it.dev("place_id"))) }
        devObjects(data.optJSONArray("roadWorks")).filter { it.dev("place_id") != "—" }.forEach { add(Triple("Road work", it.dev("title"), it.dev("place_id"))) }
        devObjects(data.optJSONArray("infrastructure")).filter { it.dev("place_id") != "—" }.forEach { add(Triple(it.dev("asset_type"), it.dev("name"), it.dev("place_id"))) }
    }
    // Each entry is a Triple of kind, name and place_id; for infrastructure the kind is
    // asset_type, which can itself be "—".
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Public map references", color = DevInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text("Shareable place references; exact AI/private analysis remains internal.", color = DevMuted, fontSize = 11.sp) }
        // The chip is always "Published", because every listed entry came from the published
        // summary.
        if (items.isEmpty()) item { DevEmpty("No published map markers are available yet.") } else items(items.size) { DevRow(items[it].second, "${items[it].first} · ${items[it].third}", "Published") }
    }
}

/**
 * Shows the number above its label; the caller's modifier carries the weight that sizes the card.
 */
@Composable private fun DevMetric(label: String, value: Int, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) {
        Column(Modifier.padding(11.dp)) { Text(value.toString(), color = DevInk, fontSize = 20.sp, fontWeight = FontWeight.Bold); Text(label, color = DevMuted, fontSize = 9.sp) }
    }
}

/**
 * Title and detail share the width left over by the chip, because the column takes weight 1f.
 */
@Composable private fun DevRow(title: String, detail: String, state: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) {
        Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(title, color = DevInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, modifier = Modifier.padding(top = 3.dp), color = DevMuted, fontSize = 10.sp)
            }
            // The "—" check hides the chip when the state value was missing; the chip has an empty
            // onClick, so it is only a label.
            if (state != "—") AssistChip(onClick = {}, label = { Text(state) }, colors = AssistChipDefaults.assistChipColors(labelColor = DevBlue))
        }
    }
}

/**
 * Shared empty-state card with a tinted background, so it stands apart from the white data rows.
 */
@Composable private fun DevEmpty(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA)) {
        Text(text, Modifier.padding(16.dp), color = DevMuted, fontSize = 11.sp)
    }
}
