/*
 * Fetches a procurement summary as JSON from CitizenProcurementApi.summary() and shows it in one
 * of four switchable sections. CitizenProcurementScreen holds all state: the selected section, the
 * last loaded summary, an error message and a loading flag. It loads once when first composed and
 * again whenever the Overview refresh button is pressed. Each section composable is stateless. It
 * pulls its own array or object out of the shared summary through procObjects and proc, and draws
 * entries with ProcurementRow or, when a list is empty, with ProcurementEmpty.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val ProcInk = Color(0xFF101828)
internal val ProcMuted = Color(0xFF667085)

/**
 * A null array gives an empty list. An entry that is not an object becomes an empty JSONObject
 * instead of being dropped, so [ {..}, 5 ] yields two rows and the second shows only dashes.
 */
private fun procObjects(array: JSONArray?): List<JSONObject> =
    (0 until (array?.length() ?: 0)).map { index -> array?.optJSONObject(index) ?: JSONObject() }

// Blank or missing values are shown as an em dash
private fun JSONObject.proc(key: String): String = optString(key).ifBlank { "—" }

@Composable
fun CitizenProcurementScreen() {
    // The scope is tied to this composition, so a fetch still in flight is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // These strings are both the button labels and the keys matched in the when below, so a rename
    // has to change both places.
    val sections = listOf("Overview", "Opportunities", "Awards", "Contracts")
    var section by remember { mutableStateOf("Overview") }
    var error by remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Each call launches its own coroutine, and earlier calls are not cancelled first. The flags
    // are reset at the start so a previous error disappears during the new attempt.
    fun refresh() {
        scope.launch {
            loading = true
            error = null
            try {
                // On failure this assignment is skipped, so the previous summary stays on screen
                // beneath the new error text.
                summary = CitizenProcurementApi.summary()
            } catch (e: Throwable) {
                // The message can be null, and then no error text is shown even though the fetch
                // failed.
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    // The Unit key makes the first load run once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Procurement", color = ProcInk, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Public opportunities · awards · contracts", color = ProcMuted, fontSize = 11.sp)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            sections.forEach { value ->
                if (value == section) {
                    Button(onClick = { section = value }) { Text(value, fontSize = 10.sp) }
                } else {
                    OutlinedButton(onClick = { section = value }) { Text(value, fontSize = 10.sp) }
                }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(12.dp)) }
        // The progress bar replaces content only before any data exists. On later refreshes the
        // old data stays visible while loading.
        if (loading && summary == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // If the first load fails, summary is still null and the sections render from an empty
            // object, which gives zero counts and empty-list placeholders.
            val data = summary ?: JSONObject()
            // The when has no else branch, so a section value outside the four names would render
            // nothing.
            when (section) {
                "Overview" -> ProcurementOverview(data) { refresh() }
                "Opportunities" -> ProcurementOpportunities(data)
                "Awards" -> ProcurementAwards(data)
                "Contracts" -> ProcurementContracts(data)
            }
        }
    }
}

@Composable
private fun ProcurementOverview(data: JSONObject, onRefresh: () -> Unit) {
    // With counts missing, every optInt below returns 0.
    val counts = data.optJSONObject("counts") ?: JSONObject()
    // A missing state becomes the dash, which is not in the set, so such opportunities never
    // appear on the overview.
    val informationOpportunities = procObjects(data.optJSONArray("opportunities"))
        .filter { it.proc("opportunity_state") in setOf("PUBLISHED", "OPEN") }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            val labels = listOf(
                "Published opportunities" to "published_opportunities",
                "Published awards" to "published_awards",
                "Contracts" to "contract_executions",
                "Published contracts" to "published_contracts",
                "Draft assessments" to "draft_assessments",
                "Declarations" to "draft_declarations",
            )
            // chunked(2) turns the six labels into three rows of two, and weight(1f) gives each
            // card half the row. With an odd count, the last card would fill its row alone.
            labels.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    row.forEach { (label, key) -> ProcurementMetric(label, counts.optInt(key), Modifier.weight(1f)) }
                }
            }
        }
        item { Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Refresh procurement") } }
        if (informationOpportunities.isEmpty()) {
            item { ProcurementEmpty("No published opportunities") }
        } else {
            // The row count is capped at 50, while indexing still goes into the full filtered
            // list.
            items(informationOpportunities.take(50).size) { index ->
                val opportunity = informationOpportunities[index]
                // Missing fields show as dashes inside the joined detail, for example "R-1 · — ·
                // PASS".
                ProcurementRow(opportunity.proc("title"), "${opportunity.proc("reference")} · ${opportunity.proc("procedure_type")} · ${opportunity.proc("assessment_result")}", opportunity.proc("opportunity_state"))
            }
        }
    }
}

@Composable
private fun ProcurementOpportunities(data: JSONObject) {
    val opportunities = procObjects(data.optJSONArray("opportunities"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Public opportunity board", color = ProcInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) }
        // take(10) keeps the first ten characters of publication_date, so an ISO timestamp such as
        // 2020-01-02T10:00 shows as 2020-01-02. A missing date stays as the single dash.
        if (opportunities.isEmpty()) item { ProcurementEmpty("No public opportunities") }
        else items(opportunities.size) { index -> val opportunity = opportunities[index]; ProcurementRow(opportunity.proc("title"), "${opportunity.proc("reference")} · ${opportunity.proc("publication_date").take(10)} · ${opportunity.proc("assessment_result")}", opportunity.proc("opportunity_state")) }
    }
}

@Composable
private fun ProcurementAwards(data: JSONObject) {
    val awards = procObjects(data.optJSONArray("awards"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Public award publications", color = ProcInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) }
        // Awards have no state field, so the chip slot on the right shows the supplier reference
        // instead.
        if (awards.isEmpty()) item { ProcurementEmpty("No published awards") }
        else items(awards.size) { index -> val award = awards[index]; ProcurementRow(award.proc("title"), "${award.proc("procurement_reference")} · ${award.proc("award_publication_date").take(10)}", award.proc("supplier_reference")) }
    }
}

@Composable
private fun ProcurementContracts(data: JSONObject) {
    val contracts = procObjects(data.optJSONArray("contracts"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Contract execution register", color = ProcInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) }
        // Amount and currency are appended as raw strings without number formatting, so a row
        // reads like "1200.5 EUR", or "— —" when both are missing.
        if (contracts.isEmpty()) item { ProcurementEmpty("No contract executions") }
        else items(contracts.size) { index -> val contract = contracts[index]; ProcurementRow(contract.proc("title"), "${contract.proc("contract_reference")} · ${contract.proc("supplier_reference")} · ${contract.proc("amount").ifBlank { "—" }} ${contract.proc("currency")}", contract.proc("contract_state")) }
    }
}

@Composable
private fun ProcurementMetric(label: String, value: Int, modifier: Modifier = Modifier) {
    // Displays one count from the overview grid. The caller's modifier carries the row weight.
    Surface(modifier, shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp, color = Color.White) {
        Column(Modifier.padding(10.dp)) {
            Text(value.toString(), color = ProcInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(label, color = ProcMuted, fontSize = 9.sp)
        }
    }
}

@Composable
private fun ProcurementRow(title: String, detail: String, state: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp, color = Color.White) {
        Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(title, color = ProcInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, color = ProcMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // The chip is hidden when state equals the dash placeholder, which also hides a real
            // value that is literally "—". The empty onClick makes the chip display-only.
            if (state != "—") AssistChip(onClick = {}, label = { Text(state, fontSize = 10.sp) })
        }
    }
}

/**
 * Used by every section here for its empty-list message and visible elsewhere in the module. The
 * expression body returns Surface's Unit.
 */
@Composable
internal fun ProcurementEmpty(text: String) =
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, tonalElevation = 0.dp, color = Color(0xFFF7F8FA)) {
        Text(text, color = ProcMuted, fontSize = 11.sp, modifier = Modifier.padding(16.dp))
    }
