/*
 * Shows a public communications dashboard whose tabs read one summary object, fetched once when
 * the screen appears, and a case form that submits reports and looks up their status through
 * CommunicationsApi. Every tab except Protection draws from the same summary: its four arrays are
 * turned into row lists with commRows and rendered with CommBlock and CommLine. The screen's state
 * is held in remembered values that all tabs share. The Numbers and Postal tabs can preset the
 * report type and jump to the Report tab. A successful submission writes the returned case id into
 * the field that History reads. One busy flag covers both network actions, so neither button can
 * start while a call is running.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a possibly absent array into a list of its object entries. A null array gives an empty
 * list, and entries that are not JSON objects are dropped, so [{"a":1}, 5, null] yields one row.
 */
private fun JSONArray?.commRows(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Draws a titled section with 18dp of space below it. The caller's content runs in ColumnScope
 * beneath an 8dp gap after the title.
 */
@Composable
private fun CommBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Draws one record as a bold title with an optional grey detail line and an optional teal status
 * line, then a divider. The detail and status lines are skipped when their text is blank, so the
 * default empty status draws nothing.
 */
@Composable
private fun CommLine(title: String, detail: String, status: String = "") {
    Column(Modifier.fillMaxWidth().padding(vertical = 9.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        if (detail.isNotBlank()) Text(detail, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        if (status.isNotBlank()) Text(status, color = Color(0xFF175F6C), style = MaterialTheme.typography.labelSmall)
        HorizontalDivider(Modifier.padding(top = 9.dp))
    }
}

@Composable
fun CitizenCommunicationsScreen() {
    // Each label is also the key matched in the when below. Connectivity and Providers share a
    // branch, and so do Report, Complaints and Applications, so renaming a label here means
    // changing its branch as well.
    val tabs = listOf(
        "Overview", "Protection", "Connectivity", "Numbers", "Coverage", "Outages", "Providers",
        "Postal", "Alerts", "Report", "Complaints", "Applications", "History"
    )
    var selected by remember { mutableStateOf("Overview") }
    // Stays null until the first fetch succeeds. Null together with a blank error means the data
    // is still loading.
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Shared by submit and status lookup, so while either call is running both buttons are
    // disabled.
    var busy by remember { mutableStateOf(false) }
    // Defaults to OUTAGE. The Numbers and Postal tabs overwrite it before switching to the Report
    // tab.
    var reportType by remember { mutableStateOf("OUTAGE") }
    var region by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    // Written by a successful submission and edited directly on the History tab, so a new case id
    // is already filled in when the user goes to check its status.
    var receipt by remember { mutableStateOf("") }
    // Shared by the Report and History tabs, so the last message from either one still shows after
    // switching between them.
    var result by remember { mutableStateOf("") }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, and
    // the state writes inside them stop with them.
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, with no retry. A failure is caught and
        // shown like any other.
        try { summary = CommunicationsApi.get("public_summary") }
        catch (e: Exception) { error = e.message ?: "Communications service unavailable" }
    }

    Column(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 8.dp)) {
        Text("Communications", Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Networks, connectivity, postal services, official alerts and traceable cases",
            Modifier.padding(horizontal = 16.dp, vertical = 5.dp), color = Color.DarkGray,
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top
        ) {
            tabs.forEach {
                FilterChip(
                    selected = selected == it, onClick = { selected = it }, label = { Text(it) },
                    modifier = Modifier.padding(start = if (it == "Overview") 14.dp else 0.dp)
                )
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
// Protection is drawn before the error and summary checks, so it appears even while loading or
// after the fetch has failed.
if (selected == "Protection") { WebsiteProtectionContent(); return@Column }
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // With no summary, a spinner shows only if no error is set. After a failure, the error
            // text above is all that remains. Either way the column ends early here.
            val data = summary ?: run { if (error.isBlank()) CircularProgressIndicator(); return@Column }
            // All four lists are parsed again on every recomposition. Missing arrays become empty
            // lists instead of throwing.
            val providers = data.optJSONArray("providers").commRows()
            val coverage = data.optJSONArray("coverage").commRows()
            val outages = data.optJSONArray("outages").commRows()
            val alerts = data.optJSONArray("alerts").commRows()
            when (selected) {
                "Overview" -> {
                    CommBlock("Verified communications status") {
                        CommLine("Licensed providers", providers.size.toString())
                        CommLine("Verified coverage records", coverage.size.toString())
                        CommLine("Recorded unresolved outages", outages.size.toString())
                        CommLine("Published public alerts", alerts.size.toString())
                    }
                    // Zero counts above can mean nothing was reported, so this note stops an empty
                    // list from reading as an all-clear.
                    Text("Unreported coverage or outages are unknown, not automatically healthy.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
                "Connectivity", "Providers" -> CommBlock("Licensed operators") {
                    if (providers.isEmpty()) Text("No verified provider records available.")
                    providers.forEach { CommLine(it.optString("name"), it.optString("provider_type"), it.optString("license_state")) }
                }
                "Coverage" -> CommBlock("Verified coverage") {
                    if (coverage.isEmpty()) Text("No verified coverage records available.")
                    // Missing fields come back from optString as empty strings, so the detail can
                    // start with a bare separator.
                    coverage.forEach { CommLine(it.optString("region"), "${it.optString("network_type")} · ${it.optString("observed_at")}", it.optString("coverage_state")) }
                }
                "Outages" -> CommBlock("Open network outages") {
                    if (outages.isEmpty()) Text("No active outages recorded. This does not verify that all networks are working.")
                    outages.forEach { CommLine(it.optString("region"), "${it.optString("network_type")} · ${it.optString("description")}", it.optString("outage_state")) }
                }
                "Alerts" -> CommBlock("Authorized public warnings") {
                    if (alerts.isEmpty()) Text("No published alerts recorded.")
                    alerts.forEach { CommLine("${it.optString("origin_agency")} · ${it.optString("region")}", it.optString("message"), it.optString("severity")) }
                }
                "Numbers" -> CommBlock("Telephone numbers") {
                    Text("Number allocation and porting require provider-linked records. Private phone numbers are not publicly listed.")
                    // Sets the type first and then switches tab, so the form opens with
                    // NUMBER_PORT already selected.
                    TextButton(onClick = { reportType = "NUMBER_PORT"; selected = "Report" }) { Text("Create issue report") }
                }
                "Postal" -> CommBlock("Postal and courier services") {
                    Text("Postal network records are maintained in Communications OS.")
                    TextButton(onClick = { reportType = "POSTAL"; selected = "Report" }) { Text("Create issue report") }
                }
                "Report", "Complaints", "Applications" -> CommBlock("Create a Communications case") {
                    Text("One authoritative State Case_ID. A report is evidence, not a determination of fault.", style = MaterialTheme.typography.bodySmall)
                    // These values are sent as the case type. The chips show them with underscores
                    // replaced by spaces, while the raw value is what gets submitted.
                    val types = listOf("OUTAGE", "COMPLAINT", "INTERFERENCE", "NUMBER_PORT", "POSTAL")
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top
                    ) {
                        types.forEach {
                            FilterChip(
                                selected = reportType == it, onClick = { reportType = it },
                                label = { Text(it.replace("_", " ")) }
                            )
                        }
                    }
                    OutlinedTextField(region, { region = it }, modifier = Modifier.fillMaxWidth(), label = { Text("City/region (minimum 3 characters)") })
                    OutlinedTextField(details, { details = it }, modifier = Modifier.fillMaxWidth(), minLines = 3, label = { Text("Details (minimum 10 characters)") })
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                // The old message is cleared before the call so the text below
                                // never pairs an old result with a new request.
                                busy = true
                                result = ""
                                try {
                                    // Sends the trimmed text, the same values the enabled check
                                    // measures.
                                    val case = CommunicationsApi.submitCase(reportType, region.trim(), details.trim())
                                    // Because receipt is shared with the History field, this value
                                    // pre-fills the status lookup.
                                    receipt = case.optString("case_id")
                                    result = "State Case_ID: $receipt"
                                } catch (e: Exception) {
                                    result = e.message ?: "Communications service unavailable"
                                } finally {
                                    // The busy flag is reset in finally, so a failed call still
                                    // re-enables both buttons.
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy && region.trim().length >= 3 && details.trim().length >= 10
                    ) { Text("Submit authoritative case") }
                    if (result.isNotBlank()) Text(result, Modifier.padding(vertical = 10.dp))
                }
                "History" -> CommBlock("Track Communications report") {
                    // The user can type any receipt here or keep the id left by the last
                    // submission.
                    OutlinedTextField(receipt, { receipt = it }, modifier = Modifier.fillMaxWidth(), label = { Text("State Case_ID or administrative receipt") })
                    Spacer(Modifier.height(8.dp))
                    // The blank check uses the untrimmed text, so a value of only spaces enables
                    // the button and is sent trimmed to an empty id.
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    // The reply is shown as its toString text. Unlike submit, this
                                    // path does not clear result first, so the previous message
                                    // stays until the reply arrives.
                                    result = CommunicationsApi.caseStatus(receipt.trim()).toString()
                                } catch (e: Exception) {
                                    result = e.message ?: "Communications service unavailable"
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy && receipt.isNotBlank()
                    ) { Text("Check status") }
                    if (result.isNotBlank()) Text(result, Modifier.padding(top = 10.dp))
                }
            }
        }
    }
}
