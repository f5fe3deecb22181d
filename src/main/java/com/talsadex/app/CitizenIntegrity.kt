/*
 * Builds the integrity-report screen: a form for reporting an official, agency or service, and a
 * list of the user's own reports with their review status. Every form and list value is remembered
 * Compose state, and the same state holders are handed to the form content, the submit function
 * and the reload function, so all of them read and write one set of values. The first load starts
 * from an effect keyed on the government id. A successful submit clears the subject and allegation
 * fields and runs the same reload. The type menu stores an uppercase code and shows it
 * capitalised.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CitizenIntegrityScreen(onAction: (String) -> Unit) {
    val username = rememberBiodataValue("username", CitizenAccountSession.currentUsername())
    // A blank stored username falls back to the session's username, so the load and the submit are
    // never keyed on an empty name.
    val governmentId = username.ifBlank { CitizenAccountSession.currentUsername() }
    val scope = rememberCoroutineScope()
    // The helper only wraps mutableStateOf; each call below sits inside remember, so the values
    // survive recomposition instead of resetting to these defaults.
    fun <T> state(value: T): MutableState<T> = mutableStateOf(value)
    val reports = remember { state<List<CitizenIntegrityReport>>(emptyList()) }
    val loading = remember { state(true) }
    val error = remember { state<String?>(null) }
    // Holds the code sent to the API, not the label shown; "OFFICIAL" is the first option in the
    // type menu.
    val type = remember { state("OFFICIAL") }
    val subjectId = remember { state("") }
    val subjectLabel = remember { state("") }
    val allegation = remember { state("") }
    val anonymous = remember { state(false) }
    val confidential = remember { state(false) }
    val sending = remember { state(false) }

    // Keyed on governmentId, so a change of user reloads the list. The load is launched in the
    // remembered scope, so this effect returns at once and the job belongs to that scope.
    LaunchedEffect(governmentId) { reloadIntegrityReports(scope, governmentId, loading, error, reports) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA)),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text("Integrity Reports", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("Report an official, agency or service. Identity protection and confidentiality are honoured in handling.", color = Color(0xFF667085), fontSize = 12.sp)
            }
        }
        item {
            Surface(Modifier.padding(horizontal = 16.dp), shape = RoundedCornerShape(16.dp), color = Color.White) {
                ReportFormContent(scope, governmentId, onAction, type, subjectId, subjectLabel, allegation, anonymous, confidential, sending, loading, error, reports)
            }
        }
        // The error row is inserted only while a message is set, between the form and the list
        // heading.
        error.value?.let { item { Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) } }
        item { Text("MY REPORTS", Modifier.padding(horizontal = 20.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF667085)) }
        // The bar shows only while the list is empty, so a reload after a submit keeps the
        // existing reports visible instead of blanking them.
        if (loading.value && reports.value.isEmpty()) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) }
        else if (reports.value.isEmpty()) item { Text("No reports yet. Submitted reports appear here with their review status.", Modifier.padding(horizontal = 20.dp), fontSize = 12.sp) }
        else items(reports.value, key = { it.reportId }) { report ->
            Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(14.dp), color = Color.White) {
                Column(Modifier.padding(14.dp)) {
                    // A blank label falls back to the subject id; for example, a blank label with
                    // id "X" and type OFFICIAL shows "X · OFFICIAL".
                    Text("${report.subjectLabel.ifBlank { report.subjectId }} · ${report.subjectType}", fontWeight = FontWeight.SemiBold)
                    // Underscores become spaces, so a state such as "UNDER_REVIEW" reads "UNDER
                    // REVIEW".
                    Text("${report.status.replace('_', ' ')} · ${report.triageState.replace('_', ' ')} · Case ${report.caseId}", color = Color(0xFF667085), fontSize = 12.sp)
                    Text(report.allegation, fontSize = 12.sp, maxLines = 3)
                }
            }
        }
    }
}

// Loads my integrity reports; loading is cleared after both outcomes.
private fun reloadIntegrityReports(scope: CoroutineScope, username: String, loading: MutableState<Boolean>, error: MutableState<String?>, reports: MutableState<List<CitizenIntegrityReport>>) {
    scope.launch {
        // Set on every call, including the reload after a submit; the progress bar still shows
        // only while the list is empty.
        loading.value = true
        // A failure leaves the previous list in place and only sets the message.
        runCatching { CitizenStateApi.integrityReports(username) }
            .onSuccess { reports.value = it; error.value = null }
            .onFailure { error.value = it.message ?: "Could not load Integrity reports" }
        // Runs after both outcomes, because runCatching does not rethrow.
        loading.value = false
    }
}

/**
 * Files the report, then clears the subject and allegation and reloads the list; a failure keeps
 * the form as typed. sending is cleared after both outcomes.
 */
internal suspend fun submitCitizenIntegrityReport(
    username: String,
    typeState: MutableState<String>,
    subjectIdState: MutableState<String>,
    subjectLabelState: MutableState<String>,
    allegationState: MutableState<String>,
    anonymousState: MutableState<Boolean>,
    confidentialState: MutableState<Boolean>,
    onAction: (String) -> Unit,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    reportsState: MutableState<List<CitizenIntegrityReport>>,
    sendingState: MutableState<Boolean>,
) {
    // Clears any earlier message first, so a stale error is not shown next to a new result.
    errorState.value = null
    runCatching {
        // Text fields are trimmed before sending, and the type goes as its stored code. The
        // returned value is used as the case id.
        CitizenStateApi.submitIntegrityReport(username, typeState.value, subjectIdState.value.trim(), subjectLabelState.value.trim(), allegationState.value.trim(), anonymousState.value, confidentialState.value)
    }.onSuccess { caseId ->
        subjectIdState.value = ""
        subjectLabelState.value = ""
        allegationState.value = ""
        // Tells the caller which case id the API assigned.
        onAction("Integrity report submitted · $caseId")
        // Launches the reload and does not wait for it, so sending is cleared before the refreshed
        // list arrives.
        reloadIntegrityReports(scope, username, loadingState, errorState, reportsState)
    }.onFailure { errorState.value = it.message ?: "Report submission failed" }
    // Cleared after success or failure, so the form can be sent again.
    sendingState.value = false
}

// The subject type field and its menu; the stored value is the code, shown capitalised.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.TypeDropdownItems(typeState: MutableState<String>, expanded: MutableState<Boolean>) {
    // Lowercases the code, then uppercases its first character: "AGENCY" shows "Agency".
    val label = { code: String -> code.lowercase().replaceFirstChar { it.uppercase() } }
    // The field is read-only and ignores edits, so only the menu changes the type. menuAnchor ties
    // the menu's position to this field.
    OutlinedTextField(
        value = label(typeState.value),
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { Text("Report about") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
    )
    // Dismissing closes the menu and keeps the current type.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Picking an option stores its code and closes the menu.
        listOf("OFFICIAL", "AGENCY", "SERVICE").forEach { code ->
            DropdownMenuItem(text = { Text(label(code)) }, onClick = { typeState.value = code; expanded.value = false })
        }
    }
}
