/*
 * Builds a two-stage punctuality report screen: stage 0 shows an entry form and a submit section,
 * and any other stage lists the user's submitted reports. All form, dialog, list and status values
 * are remembered state in this one composable and reach the child composables as a value plus a
 * setter lambda, so children change them only through those callbacks. reload fetches the reports
 * through PunctualityApi and is handed to the header, the submit section and each list item.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PunctualityReportScreen(onBack: () -> Unit, onAction: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Zero selects the form; any other value shows the report list, and the header and submit
    // callbacks switch it.
    var stage by remember { mutableStateOf(0) }
    var dateText by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("WORK") }
    var startText by remember { mutableStateOf("") }
    var endText by remember { mutableStateOf("") }
    var reasonText by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }
    var selectedId by remember { mutableStateOf("") }
    var replyText by remember { mutableStateOf("") }
    // Rows stay raw JSONObjects; each row's report_id string is its LazyColumn key, so ids must be
    // distinct.
    var reports by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var hoursText by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf("") }
    var actionText by remember { mutableStateOf("") }

    // Loads the user's submitted reports into the list state
    fun reload() {
        scope.launch {
            // busy is set before the request and cleared after either outcome, so the progress bar
            // shows while the fetch runs.
            busy = true
            runCatching { PunctualityApi.call("punctuality_mine") }
                .onSuccess {
                    val array = it.optJSONArray("reports")
                    // A missing reports array gives an empty list instead of an error; three
                    // entries map indices 0, 1 and 2 to three objects.
                    reports = if (array == null) emptyList() else (0 until array.length()).map { i -> array.getJSONObject(i) }
                }
                .onFailure { errorText = it.message.orEmpty() }
            busy = false
        }
    }

    // Keyed on Unit, the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    val categories = listOf("WORK", "SCHOOL", "GOVERNMENT", "CIVIC", "PROFESSIONAL", "PERSONAL")
    LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA)), contentPadding = PaddingValues(16.dp, 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PunctualityReportHeader(onBack, stage, { stage = it }, actionText, { actionText = it }) { reload() } }
        if (stage == 0) {
            item { PunctualityReportForm(categories, category, { category = it }, startText, { startText = it }, endText, { endText = it }, reasonText, { reasonText = it }, dateText, { dateText = it }, showDialog) { showDialog = it } }
            item { PunctualityReportSubmit(scope, onAction, dateText, startText, endText, reasonText, category, showDialog, selectedId, { selectedId = it }, replyText, { replyText = it }, { actionText = it }, { errorText = it }, { busy = it }, { stage = it }) { reload() } }
            item { AppText("Report reviews are not in the TalsaDex dashboard yet.", color = Color(0xFFB5B9B2)) }
        } else {
            if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Checking busy keeps the empty message hidden while a fetch is still running.
            if (reports.isEmpty() && !busy) item { AppText("No submitted reports yet.", color = Color(0xFFB5B9B2)) }
            items(reports, key = { it.optString("report_id") }) { report -> PunctualityReportItem(report, scope, onAction, hoursText, { hoursText = it }, noteText, { noteText = it }) { reload() } }
        }
    }
}
