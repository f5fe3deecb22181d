/*
 * Builds a two-tab punctuality report screen: tab 0 shows the commitment form and the supporting
 * records card that files the report, and tab 1 lists the user's reports, where a respondent can
 * reply. All form, list and status values are remembered state holders in this one composable and
 * are handed to the parts, which write their edits straight back. reloadReports fetches the
 * reports through PunctualityApi.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Loads the user's reports into the list state; busy shows the progress bar while it runs.
internal fun reloadReports(scope: CoroutineScope, busy: MutableState<Boolean>, reports: MutableState<List<JSONObject>>, error: MutableState<String>) {
    scope.launch {
        busy.value = true
        runCatching { PunctualityApi.call("punctuality_mine") }
            .onSuccess {
                val array = it.optJSONArray("reports")
                // A missing reports array gives an empty list instead of an error.
                reports.value = if (array == null) emptyList() else (0 until array.length()).map { i -> array.getJSONObject(i) }
            }
            .onFailure { error.value = it.message.orEmpty() }
        busy.value = false
    }
}

@Composable
fun PunctualityReportScreen(onBack: () -> Unit, onAction: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    fun <T> state(value: T): MutableState<T> = mutableStateOf(value)
    // Zero selects the form; one shows the report list. Filing a report switches to the list.
    val tab = remember { state(0) }
    val username = remember { state("") }
    val kind = remember { state("WORK") }
    val reference = remember { state("") }
    val scheduled = remember { state("") }
    val noShow = remember { state(false) }
    val arrived = remember { state("") }
    val evidenceRef = remember { state("") }
    val evidenceNote = remember { state("") }
    val replyId = remember { state("") }
    val reply = remember { state("") }
    // Rows stay raw JSONObjects; each row's report_id string is its LazyColumn key, so ids must be
    // distinct.
    val reports = remember { state<List<JSONObject>>(emptyList()) }
    val busy = remember { state(false) }
    val error = remember { state("") }
    val success = remember { state("") }

    // Keyed on Unit, the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadReports(scope, busy, reports, error) }
    val categories = listOf("WORK", "SCHOOL", "GOVERNMENT", "CIVIC", "PROFESSIONAL", "PERSONAL")
    LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8FA)), contentPadding = PaddingValues(16.dp, 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row { TextButton(onBack) { Text("←") }; Text("Punctuality", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
            TabRow(selectedTabIndex = tab.value, containerColor = Color.White) {
                Tab(tab.value == 0, { tab.value = 0 }, text = { Text("File report") })
                Tab(tab.value == 1, { tab.value = 1; reloadReports(scope, busy, reports, error) }, text = { Text("My reports") })
            }
        }
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        if (success.value.isNotBlank()) item { Text(success.value, color = Color(0xFF166534), fontSize = 12.sp) }
        if (tab.value == 0) {
            item { PunctualityReportFormItem(username, kind, categories, reference, scheduled, noShow, arrived) }
            item { PunctualityReportItem(username, kind, reference, scheduled, arrived, noShow, evidenceRef, evidenceNote, tab, busy, error, success, reports, onAction, scope) }
        } else {
            if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Checking busy keeps the empty message hidden while a fetch is still running.
            if (reports.value.isEmpty() && !busy.value) item { Text("No submitted reports yet.", color = Color(0xFF667085)) }
            val list = reports.value
            items(list.size, key = { list[it].optString("report_id") }) { index -> ItemContent(list, scope, onAction, replyId, reply, busy, error, reports).invoke(this, index) }
        }
    }
}
