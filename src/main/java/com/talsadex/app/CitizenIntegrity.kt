package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun CitizenIntegrityScreen(onAction: (String) -> Unit) {
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername())
    // If the stored biodata username is blank, this falls back to the session username so reports
    // still go to an account.
    val governmentId = username.ifBlank { CitizenAccountSession.currentUsername() }
    val scope = rememberCoroutineScope()
    var reports by remember { mutableStateOf<List<CitizenIntegrityReport>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var category by remember { mutableStateOf("OFFICIAL") }
    var title by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var anonymous by remember { mutableStateOf(false) }
    var allowRewards by remember { mutableStateOf(true) }
    var emergency by remember { mutableStateOf(false) }

    fun reload() {
        scope.launch {
            loading = true
            error = null
            runCatching { CitizenStateApi.integrityReports(governmentId) }
                .onSuccess { reports = it }
                .onFailure { error = it.message ?: "Could not load Integrity reports" }
            // Runs after both success and failure, so loading never stays stuck on.
            loading = false
        }
    }

    // Keyed on governmentId, so reports reload whenever the resolved id changes, not just on first
    // composition.
    LaunchedEffect(governmentId) { reload() }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { CitizenTopService("TALSADEX Integrity", Accent, "Safe reports, follow-ups and rewards", onAction) }
        item {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Dropdown("INCIDENT TYPE", listOf("PUBLIC", "OFFICIAL", "HSE", "EMERGENCY"), category) { category = it }
                TextField(value = title, onValueChange = { title = it }, singleLine = true, label = "REPORT TITLE", placeholder = "What happened?")
                TextField(value = location, onValueChange = { location = it }, singleLine = true, label = "LOCATION", placeholder = "Street, landmark, station...")
                TextField(value = description, onValueChange = { description = it }, label = "FULL DETAILS", placeholder = "Date, time, people involved and evidence...")
                CitizenToggleRow("Report anonymously", "TALSADEX replaces your personal data on Officer's website", anonymous) { anonymous = it }
                CitizenToggleRow("Allow Smart Points if verified", "Points are awarded only by TALSADEX Officer review", allowRewards) { allowRewards = it }
                CitizenToggleRow("Emergency incident", "Highlight this report for urgent HSE/police action", emergency) { emergency = it }
                CitizenServiceAction("Confirm & Submit Report", "Submits to TALSADEX Officer's dashboard via Functrix", if (emergency) Danger else Accent) {
                    scope.launch {
                        // Clears any earlier error first, so an old message does not stay up after
                        // a later successful submit.
                        error = null
                        runCatching {
                            CitizenStateApi.submitIntegrityReport(
                                reporterGovId = governmentId,
                                category = category,
                                title = title,
                                description = description,
                                location = location,
                                anonymous = anonymous,
                                allowRewards = allowRewards,
                                emergency = emergency,
                            )
                        }.onSuccess {
                            // Only the text fields are cleared; category and the three toggles
                            // keep their values for the next report.
                            title = ""
                            description = ""
                            location = ""
                            // Reloads so the new report and its status appear under MY REPORTS.
                            reload()
                        }.onFailure {
                            error = it.message ?: "Report submission failed"
                        }
                    }
                }
            }
        }
        error?.let { item { ErrorBanner(it) } }
        item { CitizenSectionTitle("MY REPORTS") }
        // The spinner shows only while the list is empty, so a reload after a submit keeps the
        // existing reports visible instead of blanking them.
        if (loading && reports.isEmpty()) item { LoadingBlock("Loading reports from TALSADEX Officer...") }
        else if (reports.isEmpty()) item { EmptyBlock("No reports yet", "Create a report and it will appear here with its Officer status.") }
        else items(reports, key = { it.reportId }) { report ->
            ListCell(
                title = "#${report.reportId} ${report.title}",
                subtitle = prettyTokens(report.status),
                body = "Desk ${report.deskNo} • ${if (report.emergency) "EMERGENCY" else "ROUTINE"} • Rewards ${if (report.allowRewards) "enabled" else "disabled"}",
                trailing = report.officerAddedPoints?.let { "+${it}P" } ?: "",
            )
        }
    }
}
