/*
 * Shows a signed-in citizen's education records in a five-tab Compose screen and lets them submit
 * written responses to assignments. CitizenEducationScreen owns the state: a loading flag drives
 * fetching through MyEducation.load, and the returned JSON object goes to EdEducationBody.
 * EdEducationBody splits that object into row lists with eduRows and renders the sections of the
 * selected tab as EdCard items. Field text is read through the edu and eduLines extensions, so
 * missing values become empty strings, which EdCard then hides. Tapping an assignment sets the
 * chosen record, which opens a dialog whose submit calls MyEducation.submit and, on success, sets
 * loading to reload.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen palette: EdInk for titles, EdMuted for secondary text, EdBlue for icons and tags, EdBG
 * for the page background.
 */
private val EdInk = Color(0xFF172033)
private val EdMuted = Color(0xFF718096)
private val EdBlue = Color(0xFF2158D0)
private val EdBG = Color(0xFFF6F8FD)

/**
 * Reads a field as display text. Missing fields come out empty, and so does any value whose text
 * is the literal "null", such as a JSON null read through optString.
 */
internal fun JSONObject.edu(field: String) = optString(field).takeUnless { it == "null" }.orEmpty()
/**
 * Joins the non-blank values of the given keys with " · ", skipping empty ones. For example,
 * values "B", "" and "3" give "B · 3", and all-blank values give "".
 */
internal fun JSONObject.eduLines(vararg keys: String) = keys
    .map { edu(it) }
    .filter(String::isNotBlank)
    .joinToString(" · ")
/**
 * Turns an optional JSON array into a list of its object entries. A null array gives an empty
 * list, and entries that are not objects come back null from optJSONObject and are dropped by
 * mapNotNull.
 */
private fun eduRows(rows: JSONArray?) = buildList {
    rows ?: return@buildList;
    for (i in 0 until rows.length()) add(rows.optJSONObject(i))
}.mapNotNull { it }

/**
 * Record card. The title is always drawn, while subtitle, line and tag are drawn only when
 * non-blank. Underscores in the tag become spaces, so "in_progress" shows as "in progress".
 */
@Composable
internal fun EdCard(title: String, subtitle: String = "", line: String = "", tag: String = "", onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when a handler is passed, so cards without onClick take
    // no taps.
    Surface(modifier = Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)), shape = RoundedCornerShape(12.dp), color = Color.White) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all width left over after the tag, keeping the tag at
                // the right edge.
                Text(title, modifier = Modifier.weight(1f), color = EdInk, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                if (tag.isNotBlank()) Text(tag.replace("_", " "), color = EdBlue, fontSize = 10.sp)
            }
            if (subtitle.isNotBlank()) Text(subtitle, color = EdMuted, fontSize = 12.sp)
            if (line.isNotBlank()) Text(line, color = EdMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Placeholder card for an empty section: the label is the title, with a fixed explanation as
 * subtitle.
 */
@Composable
private fun EdEmpty(label: String) = EdCard(label, "No linked Education OS records. New records appear after your institution verifies them.")

/**
 * Section title placed above each group of cards in the list.
 */
@Composable
private fun EdHeading(text: String) = Text(text, color = EdInk, fontWeight = FontWeight.Bold, fontSize = 16.sp,
    modifier = Modifier.padding(top = 8.dp, bottom = 5.dp))

/**
 * Top-level education screen. The header and tabs are always shown, with the spinner, error or
 * record body below them, plus the submit dialog when an assignment is chosen.
 */
@Composable
fun CitizenEducationScreen(open: (Entry) -> Unit, onAction: (String) -> Unit) {
    // Last successfully loaded response. It is not cleared on failure, but the error branch hides
    // it.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var tab by remember { mutableIntStateOf(0) }
    val signedIn = CitizenAccountSession.signedIn
    // Loading is driven by the loading flag. Refresh, "Try again" and a successful submit each set
    // it to true, which restarts this effect and fetches again. When loading is false the effect
    // does nothing. When signed out, it stops the spinner and shows a sign-in message instead of
    // fetching.
    // Signing in while the screen is shown starts a load.
    LaunchedEffect(signedIn) { if (signedIn) loading = true }
    // Keyed on both loading and signedIn, so setting loading to true restarts the effect. Setting
    // it back to false inside the effect also restarts it, and that run returns at once.
    LaunchedEffect(loading, signedIn) {
        if (!loading || !signedIn) { if (!signedIn) { loading = false; error = "Sign in to your TALSADEX account." }; return@LaunchedEffect }
        // runCatching would also catch coroutine cancellation, which happens when a key changes
        // mid-fetch. Rethrowing it keeps a cancelled fetch from being shown as an error. A failure
        // with a blank message falls back to the generic text.
        runCatching { MyEducation.load() }
            .onSuccess { data = it; error = ""; loading = false }
            .onFailure { if (it is CancellationException) throw it; error = it.message?.takeUnless(String::isBlank) ?: "Could not load education records."; loading = false }
    }
    // The assignment whose submit dialog is open; null means no dialog.
    var chosen by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on chosen, so the draft response starts empty each time a different assignment is
    // picked.
    var response by remember(chosen) { mutableStateOf("") }
    // While true, the dialog cannot be dismissed or cancelled and the submit button is disabled,
    // which blocks a second submit.
    var submitting by remember { mutableStateOf(false) }
    // Scope tied to this composition, so a submit still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(EdBG)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.School, null, tint = EdBlue); Spacer(Modifier.width(9.dp))
            Text("Education", color = EdInk, fontWeight = FontWeight.Bold, fontSize = 24.sp, modifier = Modifier.weight(1f))
            // Refresh only sets the flag; the LaunchedEffect above does the fetch.
            IconButton({ loading = true }) { Icon(Icons.Default.Refresh, null, tint = EdBlue) }
        }
        // Tab indexes 0 to 4 must stay in this order, because EdEducationBody picks sections by
        // index.
        val tabs = listOf("Home", "Classes", "Learning", "Results", "Services")
        ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = EdBlue, edgePadding = 4.dp) {
            tabs.forEachIndexed { i, label -> Tab(i == tab, { tab = i }, text = { Text(label, fontSize = 12.sp) }) }
        }
        // Precedence is loading, then error, then data. With no data, no error and no load in
        // progress, nothing is drawn below the tabs.
        if (loading) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        else if (error.isNotBlank()) Column(Modifier.padding(20.dp), Arrangement.spacedBy(12.dp)) { Text(error, color = EdMuted); OutlinedButton({ loading = true }) { Text("Try again") } }
        else data?.let { root -> EdEducationBody(root, tab, open) { assignment -> chosen = assignment } }
    }
    // The dialog is drawn outside the Column, so it overlays the screen whichever tab is selected.
    chosen?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!submitting) chosen = null },
            title = { Text("Submit assignment") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.edu("title"), color = EdInk, fontWeight = FontWeight.SemiBold)
                    Text(item.eduLines("subject_title", "due_at"), color = EdMuted, fontSize = 11.sp)
                    // Input is capped at 12,000 characters, and longer pasted text is cut off.
                    OutlinedTextField(response, { response = it.take(12_000) }, modifier = Modifier.fillMaxWidth(), minLines = 5, maxLines = 12, label = { Text("Your response") })
                    Text("Your work is submitted to the assigned school. Teachers review and grade it.", color = EdMuted, fontSize = 11.sp)
                }
            },
            confirmButton = {
                Button(enabled = !submitting && response.trim().length >= 5, onClick = {
                    val id = item.edu("assignment_id")
                    submitting = true
                    scope.launch {
                        // The response is sent trimmed, matching the enable rule above, where at
                        // least five non-space-edge characters are required. For example, "  ok  "
                        // trims to 2 characters, so the button stays disabled. On success the
                        // dialog closes and loading is set, which refetches the records.
                        runCatching { MyEducation.submit(id, response.trim()) }
                            .onSuccess { chosen = null; response = ""; loading = true }
                            .onFailure { error = it.message ?: "" }
                        // Runs after either outcome, so the buttons and dismissal are enabled
                        // again when a submit fails.
                        submitting = false
                    }
                }) { Text(if (submitting) "Submitting..." else "Submit") }
            },
            dismissButton = { TextButton({ chosen = null }, enabled = !submitting) { Text("Cancel") } },
        )
    }
}

/**
 * Renders the sections of one tab from the loaded object. Every array is re-parsed on each
 * recomposition. A missing summary becomes an empty object and a missing learner reads as empty
 * strings, so neither throws.
 */
@Composable
private fun EdEducationBody(root: JSONObject, tab: Int, open: (Entry) -> Unit, onChoose: (JSONObject) -> Unit) {
    val learner = root.optJSONObject("learner")
    val summary = root.optJSONObject("summary") ?: JSONObject()
    val enrollments = eduRows(root.optJSONArray("enrollments"))
    val classes = eduRows(root.optJSONArray("classes"))
    val applications = eduRows(root.optJSONArray("applications"))
    val timetable = eduRows(root.optJSONArray("timetable"))
    val attendance = eduRows(root.optJSONArray("attendance"))
    val assignments = eduRows(root.optJSONArray("assignments"))
    val grades = eduRows(root.optJSONArray("grades"))
    val credentials = eduRows(root.optJSONArray("credentials"))
    val invoices = eduRows(root.optJSONArray("invoices"))
    val skills = eduRows(root.optJSONArray("skills"))
    val support = eduRows(root.optJSONArray("support"))
    val studentServices = eduRows(root.optJSONArray("studentServices"))
    val shared = eduRows(root.optJSONArray("servicesAndLogistics"))
    // Each tab block only adds items, so exactly one block contributes for any tab from 0 to 4,
    // and other values give an empty list.
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        if (tab == 0) {
            item { EdCard(learner?.edu("full_name").orEmpty(), learner?.edu("learner_ref").orEmpty(), tag = learner?.edu("status").orEmpty()) }
            item { Text(summary.edu("institution"), color = EdMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            item { EdHeading("Enrollments") }
            // Pattern used by each section: if the list is empty a placeholder item is added, and
            // items(size) then adds nothing. Otherwise one card is added per row.
            if (enrollments.isEmpty()) item { EdEmpty("No enrollments") }; items(enrollments.size) { i -> enrollments[i].let { e -> EdCard(e.edu("course"), e.edu("subject"), e.eduLines("academic_year", "semester", "attendance_rate"), e.edu("status")) } }
            // The value built from open is invoked with the item scope to draw the enroll control.
            item { EnrollButton(open).invoke(this) }
            item { EdHeading("Admissions") }
            if (applications.isEmpty()) item { EdEmpty("No applications") }; items(applications.size) { i -> applications[i].let { a -> EdCard(a.edu("program"), a.edu("intake"), a.eduLines("document_count", "course", "department", "programme", "reviewed_at"), a.edu("status")) } }
            item { Button(onClick = { open(Entry("Join live class", "Education OS", Icons.Default.School)) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { Text("Join live class") } }
        }
        if (tab == 1) {
            item { EdHeading("My classes") }
            if (classes.isEmpty()) item { EdEmpty("No classes") }; items(classes.size) { i -> classes[i].let { c -> EdCard(c.edu("subject"), c.eduLines("teacher", "venue", "room"), c.eduLines("schedule_time", "access_url", "meeting_id"), c.edu("status")) } }
            item { EdHeading("Timetable") }
            if (timetable.isEmpty()) item { EdEmpty("No classes scheduled") }; items(timetable.size) { i -> timetable[i].let { s -> EdCard(s.edu("subject"), s.edu("day"), s.eduLines("time", "teacher", "venue")) } }
            item { EdHeading("Attendance") }
            if (attendance.isEmpty()) item { EdEmpty("No attendance records") }; items(attendance.size) { i -> attendance[i].let { a -> EdCard(a.edu("subject"), a.eduLines("date", "period", "remark"), tag = a.edu("status")) } }
        }
        if (tab == 2) {
            item { EdHeading("Assignments") }
            // Only assignment cards are clickable. The tap passes the whole row to onChoose, which
            // opens the submit dialog, and the dialog reads title, subject_title, due_at and
            // assignment_id from it.
            if (assignments.isEmpty()) item { EdEmpty("No assignments") }; items(assignments.size) { i -> assignments[i].let { a -> EdCard(a.edu("title"), a.edu("subject_title"), a.eduLines("kind", "due_at", "submitted_at", "status", "score", "feedback", "total_marks"), tag = a.edu("status")) { onChoose(a) } } }
            item { EdHeading("Skills") }
            if (skills.isEmpty()) item { EdEmpty("No skills") }; items(skills.size) { i -> skills[i].let { s -> EdCard(s.edu("skill_title"), s.edu("rubric_title"), tag = s.edu("status")) } }
        }
        if (tab == 3) {
            item { EdHeading("Grades") }
            if (grades.isEmpty()) item { EdEmpty("No grades") }; items(grades.size) { i -> grades[i].let { g -> EdCard(g.edu("subject"), g.eduLines("letter_grade", "credit_hours", "term", "finalized_at"), tag = g.edu("status")) } }
            item { EdHeading("Credentials") }
            if (credentials.isEmpty()) item { EdEmpty("No credentials") }; items(credentials.size) { i -> credentials[i].let { c -> EdCard(c.edu("title"), c.edu("level"), c.eduLines("reference", "awarded_at"), c.edu("status")) } }
        }
        if (tab == 4) {
            item { EdHeading("Student services") }
            if (studentServices.isEmpty()) item { EdEmpty("No student services") }; items(studentServices.size) { i -> studentServices[i].let { s -> EdCard(s.edu("name"), s.edu("code"), tag = s.edu("queue_status")) } }
            item { EdHeading("Support tickets") }
            if (support.isEmpty()) item { EdEmpty("No support tickets") }; items(support.size) { i -> support[i].let { t -> EdCard(t.edu("subject"), t.edu("last_message_at"), tag = t.edu("status")) } }
            item { EdHeading("Finance") }
            if (invoices.isEmpty()) item { EdEmpty("No invoices") }; items(invoices.size) { i -> invoices[i].let { f -> EdCard(f.edu("reference"), f.edu("description"), f.eduLines("currency", "balance", "due_at"), f.edu("status")) } }
            // Unlike the other sections, shared services get no placeholder: when the list is
            // empty, neither the heading nor any card is shown.
            if (shared.isNotEmpty()) item { EdHeading("Shared institution services") }; items(shared.size) { i -> shared[i].let { s -> EdCard(s.edu("name"), s.edu("section"), s.eduLines("schedule_time", "duration_minutes", "requirements"), tag = s.edu("status")) } }
            // Hands the screen's open callback an Entry for ticketing.
            item { Button(onClick = { open(Entry("Open ticketing", "Education OS", Icons.Default.School)) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { Text("Open ticketing") } }
        }
    }
}
