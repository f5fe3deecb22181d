/*
 * Shows citizens a list of legislative matters fetched from CitizenStateApi.legislation(), and a
 * detail view for one matter with five tabs and an optional public-input form.
 * LegislationCitizenFront keeps the list, the loading flag, the error and the selected matter in
 * remembered state. Picking a matter swaps the list for LegislativeMatterCitizenDetail until its
 * back action clears the selection. The detail tabs fill themselves by filtering the matter's
 * events by type string through the shared EventTab. Messages for the host leave through onAction,
 * which the submit path calls with the returned submission id.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LegislationCitizenFront(onAction: (String) -> Unit) {
    // Coroutines launched from this scope are cancelled when LegislationCitizenFront leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val matters = remember { mutableStateOf<List<CitizenLegislativeMatter>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // While this is non-null, the detail view replaces the whole list.
    val selected = remember { mutableStateOf<CitizenLegislativeMatter?>(null) }

    // On failure, matters keeps its previous value, so the error text appears above the rows from
    // the last successful load.
    fun reload() {
        scope.launch {
            loading.value = true
            error.value = null
            runCatching { CitizenStateApi.legislation() }
                .onSuccess { matters.value = it }
                .onFailure { error.value = it.message }
            // runCatching does not rethrow, so loading is cleared after both success and failure.
            loading.value = false
        }
    }
    // The Unit key runs the first load once on entry, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    // The early return comes after LaunchedEffect, so the effect stays in composition and going
    // back from a matter does not refetch the list.
    selected.value?.let {
        LegislativeMatterCitizenDetail(it, { selected.value = null }, onAction)
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
                text = "Law-making Committee",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The spinner can show above rows from an earlier load, because matters is not cleared
        // while reloading.
        if (loading.value) item { CircularProgressIndicator(modifier = Modifier.padding(6.dp).size(22.dp)) }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.sp) } }
        // This is checked only after loading ends, so the empty message never flashes during the
        // first fetch. It does appear beside the error text when the first load fails.
        if (!loading.value && matters.value.isEmpty()) {
            item { Text("No public legislative matters are available.", color = Color(0xFF667085), fontSize = 13.sp) }
        }
        items(matters.value) { matter ->
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Text(matter.title, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { selected.value = matter }) { Text("Read matter →", fontSize = 12.sp) }
            }
        }
    }
}

@Composable
private fun LegislativeMatterCitizenDetail(
    matter: CitizenLegislativeMatter,
    onBack: () -> Unit,
    onAction: (String) -> Unit,
) {
    // The tab index lives only as long as this detail view, so reopening a matter after going back
    // starts on Summary.
    val tab = remember { mutableIntStateOf(0) }
    // The order of these titles must match the indices in the when below: 0 to 3 are mapped
    // explicitly, and index 4 falls to the else branch, Outcome.
    val tabs = listOf("Summary", "Evidence", "Changes", "Hearing", "Outcome")
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack) { Text("‹ Back") }
        Text(matter.title, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text("${matter.type} · ${matter.status} · ${matter.stage}", color = Color(0xFF667085), fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        ScrollableTabRow(selectedTabIndex = tab.intValue, containerColor = Color.White, edgePadding = 0.dp) {
            tabs.forEachIndexed { index, title ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(title) })
            }
        }
        Spacer(Modifier.height(14.dp))
        when (tab.intValue) {
            0 -> SummaryTab(matter)
            1 -> EventTab(matter, setOf("EVIDENCE"), "No public evidence has been posted yet.")
            // An event whose type is in none of the sets used by these tabs (EVIDENCE, these four,
            // HEARING, OUTCOME) is shown in no tab.
            2 -> EventTab(matter, setOf("AMENDMENT", "CONSOLIDATION", "REFERRAL", "QUESTION"), "No public changes have been recorded yet.")
            3 -> HearingTab(matter)
            else -> OutcomeTab(matter)
        }
        // The form sits below whichever tab is active, and only while the matter accepts public
        // input.
        if (matter.publicInputOpen) {
            Spacer(Modifier.height(18.dp))
            PublicInputBox(matter, onAction)
        }
    }
}

@Composable
private fun SummaryTab(matter: CitizenLegislativeMatter) {
    Text("What changes", fontWeight = FontWeight.SemiBold)
    // ifBlank also replaces summaries that are only whitespace with the placeholder.
    Text(matter.summary.ifBlank { "A public summary has not yet been supplied." }, color = Color(0xFF475467), fontSize = 13.sp)
    Spacer(Modifier.height(16.dp))
    Text("Why it is being considered", fontWeight = FontWeight.SemiBold)
    Text(matter.why.ifBlank { "The Council has not published its reason yet." }, color = Color(0xFF475467), fontSize = 13.sp)
}

@Composable
private fun EventTab(matter: CitizenLegislativeMatter, types: Set<String>, empty: String) {
    // The type match is exact and case-sensitive, so "evidence" would not match EVIDENCE.
    val events = matter.events.filter { it.type in types }
    if (events.isEmpty()) {
        Text(empty, color = Color(0xFF667085), fontSize = 13.sp)
        return
    }
    events.forEach { event ->
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF7F8FA),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(event.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (event.detail.isNotBlank()) Text(event.detail, color = Color(0xFF667085), fontSize = 12.sp)
                // effectiveAt is shown exactly as received, with no date formatting.
                Text(event.effectiveAt, color = Color(0xFF98A2B3), fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun HearingTab(matter: CitizenLegislativeMatter) {
    // The placeholder appears only when there is neither a scheduled time nor any HEARING event.
    // If hearingAt is set but there are no events, the EventTab message below shows instead.
    if (matter.hearingAt.isBlank() && matter.events.none { it.type == "HEARING" }) {
        Text("No public hearing is currently scheduled.", color = Color(0xFF667085), fontSize = 13.sp)
        return
    }
    if (matter.hearingAt.isNotBlank()) {
        Text("Scheduled", fontWeight = FontWeight.SemiBold)
        Text(matter.hearingAt, fontSize = 13.sp)
    }
    // The spacer is drawn even when no scheduled time was shown above it.
    Spacer(Modifier.height(10.dp))
    EventTab(matter, setOf("HEARING"), "Hearing record will appear here after publication.")
}

@Composable
private fun OutcomeTab(matter: CitizenLegislativeMatter) {
    if (matter.outcome.isBlank()) {
        Text("No final Council outcome has been published yet.", color = Color(0xFF667085), fontSize = 13.sp)
    } else {
        Text(matter.outcome, color = Color(0xFF475467), fontSize = 13.sp)
    }
    Spacer(Modifier.height(10.dp))
    // The empty-string message means that, with no OUTCOME events, EventTab draws a blank Text,
    // leaving only the outcome message above visible.
    EventTab(matter, setOf("OUTCOME"), "")
}

@Composable
private fun PublicInputBox(matter: CitizenLegislativeMatter, onAction: (String) -> Unit) {
    val username = rememberBiodataValue("username", "")
    val scope = rememberCoroutineScope()
    val body = remember { mutableStateOf("") }
    // The type holds one of two strings, COMMENT or EVIDENCE, which the chips set and which is
    // sent unchanged as the submission type.
    val type = remember { mutableStateOf("COMMENT") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF2F6FF)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("Public input", fontWeight = FontWeight.SemiBold)
            Text(
                "Submit a formal comment or evidence. Popularity does not determine authority; submissions become part of the review record.",
                color = Color(0xFF667085),
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                FilterChip(selected = type.value == "COMMENT", onClick = { type.value = "COMMENT" }, label = { Text("Comment") })
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = type.value == "EVIDENCE", onClick = { type.value = "EVIDENCE" }, label = { Text("Evidence") })
            }
            Spacer(Modifier.height(8.dp))
            TalsadexTextField(
                value = body.value,
                onValueChange = { body.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your submission") },
                minLines = 3,
            )
            Spacer(Modifier.height(8.dp))
            // Disabling the button while busy stops a second submission from starting while one is
            // in flight. A blank body cannot be sent.
            Button(
                enabled = !busy.value && body.value.isNotBlank(),
                onClick = {
                    // Submissions are attributed to the account username, so one must be set first.
                    if (username.isBlank()) {
                        error.value = "Add your Talsadex username in Settings → Account first."
                        return@Button
                    }
                    scope.launch {
                        busy.value = true
                        error.value = null
                        runCatching {
                            // type and body are read when the coroutine runs. onAction and the
                            // clearing of the body only happen if this call returns without
                            // throwing, so a failed submission keeps its text for a retry.
                            val id = CitizenStateApi.submitLegislationInput(username, matter.id, type.value, body.value)
                            onAction("Submission recorded as $id. It will appear after Council review.")
                            body.value = ""
                        }.onFailure { error.value = it.message }
                        // busy is reset after both outcomes, which enables the button again.
                        busy.value = false
                    }
                },
            ) { if (busy.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Submit") }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.sp) }
        }
    }
}
