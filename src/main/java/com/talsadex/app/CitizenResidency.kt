/*
 * Shows a per-locality residency allowance against a fixed 120-month cap and lets the user record
 * new stays. Data comes from ResidenceApi.ledger() as a JSON object whose "localities" array is
 * flattened by residentRows() and drawn one row at a time by ResidenceAllowance. The summary card
 * loads the ledger once, while the full screen refetches whenever reloadSeed changes, which the
 * Refresh button and a successful registration both do. The "Record stay" tab collects a locality
 * (chosen from ResidenceApi.search results or typed freely), ISO start and end dates from
 * ResidentDate pickers, a status and a note, then sends them through ResidenceApi.registerDay.
 */
package com.talsadex.app

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.Locale

internal val resInk = Color(0xFF122941)

internal val resMuted = Color(0xFF607184)

private val resBlue = Color(0xFF1B68D5)

/**
 * A null array gives an empty list, and any entry that is not a JSON object is skipped because
 * optJSONObject returns null for it, so [{…}, 5, {…}] yields two rows.
 */
private fun JSONArray?.residentRows(): List<JSONObject> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) optJSONObject(i)?.let(::add)
    }
}

/**
 * Values within 0.005 of a whole number print with no decimals, and all others print with one;
 * 3.002 gives "3", 3.4 gives "3.4", and 3.96 gives "4.0" because it is 0.04 away from 4. Locale.US
 * keeps the decimal separator a dot.
 */
private fun fmtRes(v: Double): String =
    String.format(Locale.US,
        if (kotlin.math.abs(v - kotlin.math.round(v)) < 0.005) "%.0f" else "%.1f", v)

@Composable
private fun ResidenceAllowance(row: JSONObject) {
    val consumed = row.optDouble("consumedMonths")
    val pending = row.optDouble("pendingMonths")
    // The remaining count is read from the server rather than derived from consumed, and it falls
    // back to 120 only when the key is absent.
    val remaining = row.optDouble("remainingMonths", 120.0)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(row.optString("locality"),
            fontSize = 16.sp, fontWeight = FontWeight.Bold, color = resInk)

        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmtRes(consumed), fontSize = 29.sp, fontWeight = FontWeight.Bold, color = resInk)
            Text(" / 120 months consumed", fontSize = 12.sp, color = resMuted,
                modifier = Modifier.padding(start = 5.dp, bottom = 5.dp))
        }

        // The bar fills as consumed / 120, clamped to 0..1, so 90 months fills 0.75 of the bar and
        // 130 months fills it completely.
        LinearProgressIndicator(
            progress = { (consumed / 120.0).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = resBlue,
            trackColor = Color(0xFFE4E9F1),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${fmtRes(remaining)} months remaining", fontSize = 12.sp, color = resMuted)
            // The pending figure appears only for a positive value, so zero or negative pending
            // months show nothing.
            if (pending > 0) Text("+${fmtRes(pending)} pending", fontSize = 12.sp,
                color = Color(0xFF9B671A))
        }
        // The threshold sits just above 120, so a total of exactly 120 months, or 120 with tiny
        // floating-point noise, does not trigger the warning.
        if (consumed > 120.000001)
            Text("Over 120-month limit", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
    }
}

/** Compact allowance card showing the first three localities. */
@Composable
fun CitizenResidencySummaryCard(onOpen: () -> Unit) {
    // The ledger is fetched once, when the card enters composition. A failure leaves report null
    // and shows no error, so the card falls back to the zero-month hint.
    var report by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) { runCatching { ResidenceApi.ledger() }.onSuccess { report = it } }
    val rows = report?.optJSONArray("localities").residentRows()
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.HourglassTop, null, tint = resBlue)
                Spacer(Modifier.width(8.dp))
                Text("Residency allowance", fontWeight = FontWeight.Bold, color = resInk,
                    modifier = Modifier.weight(1f))
                TextButton(onClick = onOpen) { Text("Review") }
            }
            // An empty list covers both "not loaded yet" and "no localities". Otherwise the card
            // shows at most the first three rows.
            if (rows.isEmpty()) Text("0 / 120 months consumed per town or city",
                fontSize = 13.sp, color = resMuted)
            else rows.take(3).forEach { ResidenceAllowance(it) }
            // The header's Review button and this button both call the same onOpen callback.
            Button(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text("Open residency ledger") }
        }
    }
}

@Composable
internal fun ResidentDate(label: String, value: String, onSelect: (String) -> Unit) {
    // The context is captured during composition because the click handler below needs it to build
    // the platform date dialog.
    val context = LocalContext.current
    Surface(
        Modifier.fillMaxWidth().clickable {
            // The value is expected as ISO yyyy-MM-dd. A blank or unparsable value opens the
            // picker on today instead.
            val date = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
            // DatePickerDialog uses zero-based months, so the seed subtracts 1 and the callback
            // adds 1. Month index 2 becomes "03", and the result is zero-padded ISO text that
            // LocalDate.parse accepts elsewhere on this screen.
            DatePickerDialog(context, { _, year, month, day ->
                onSelect(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
            }, date.year, date.monthValue - 1, date.dayOfMonth).show()
        },
        shape = RoundedCornerShape(13.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFD9E2EE)),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CalendarMonth, null, Modifier.size(20.dp), tint = resBlue)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(label, fontSize = 11.sp, color = resMuted)
                // A blank value shows a placeholder in place of an empty line.
                Text(value.ifBlank { "Choose date" }, fontWeight = FontWeight.Medium, color = resInk)
            }
            Icon(Icons.Default.ChevronRight, null, tint = resMuted)
        }
    }
}

@Composable
private fun CardSection(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Each form section sits in a white, bordered, rounded card, with its content stacked in a
    // padded column spaced 6dp apart.
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E8F0))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun CardHint(text: String) = Text(text, color = resMuted, fontSize = 12.sp)

/** A text field with the places found so far listed under it; picking one hands it to onPick. */
@Composable
private fun SearchInput(value: String, placeholder: String, onChange: (String) -> Unit, options: List<JSONObject>, modifier: Modifier, onPick: (JSONObject) -> Unit) {
    Column(modifier) {
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(placeholder) }, singleLine = true)
        // Each option's label joins its non-blank name and region with a comma, so a place with no
        // region shows only its name.
        options.forEach { option ->
            Text(
                listOf(option.optString("name"), option.optString("region")).filter { it.isNotBlank() }.joinToString(", "),
                Modifier.fillMaxWidth().clickable { onPick(option) }.padding(vertical = 8.dp),
                color = resInk,
            )
        }
    }
}

@Composable
fun CitizenResidencyScreen() {
    // All form, search and loading state lives in remembered state here, and coroutines launched
    // from clicks and keystrokes use this composition-scoped scope.
    val scope = rememberCoroutineScope()
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    // 0 shows the allowance overview, any other value the stay form.
    var tab by remember { mutableIntStateOf(0) }
    // Incrementing this value restarts the LaunchedEffect keyed on it, which is the only way the
    // ledger is fetched again.
    var reloadSeed by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var options by remember { mutableStateOf(emptyList<JSONObject>()) }
    var selectedLocality by remember { mutableStateOf<JSONObject?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Every keystroke increments this counter, and a search result is applied only if its captured
    // number still matches. A slower, older response therefore cannot overwrite the options, error
    // or spinner of a newer query.
    var searchSeq by remember { mutableIntStateOf(0) }
    var dateFrom by remember { mutableStateOf("") }
    var dateTo by remember { mutableStateOf("") }
    // The checkbox starts checked, so a stay is sent as "confirmed" unless the user unticks it,
    // which sends "pending".
    var confirmed by remember { mutableStateOf(true) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // On failure the previous report is kept and only the message changes, and the message is
    // cleared only by a later success. CancellationException is rethrown so that a key change or
    // leaving composition cancels the load instead of reporting it as an error.
    LaunchedEffect(reloadSeed) {
        runCatching { ResidenceApi.ledger() }
            .onSuccess { report = it; error = "" }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "" }
    }

    val rows = report?.optJSONArray("localities").residentRows()
    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF5F7FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Residency allowance", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = resInk,
                        modifier = Modifier.weight(1f))
                    TextButton(onClick = { reloadSeed++ }) { Text("Refresh") }
                }
                Text("Track the 120 months allowed per town or city.",
                    color = resMuted)
                TabRow(selectedTabIndex = tab) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Allowances") })
                    // This tab counts as selected for any non-zero value, which matches the form
                    // branch below.
                    Tab(selected = tab != 0, onClick = { tab = 1 }, text = { Text("Record stay") })
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }

        if (tab == 0) {
            // The progress bar stands in for the list until the first ledger result arrives.
            if (report == null) item {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = resBlue)
            }
            // The hint appears only after a load has succeeded with no localities, and it offers a
            // shortcut to the form.
            if (report != null && rows.isEmpty()) item {
                Column {
                    CardHint("0 / 120 months consumed.")
                    TextButton(onClick = { tab = 1 }) { Text("Record locality stay") }
                }
            }
            // rows is empty while report is null, so this adds no items during loading.
            items(rows.size) { index -> ResidenceAllowance(rows[index]) }
            if (report != null) item {
                Column {
                    Button(
                        onClick = { tab = 1 },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = resBlue),
                    ) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Record locality stay")
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("Add each town or city you stayed in. Months are counted per locality up to 120.",
                        color = resMuted, fontSize = 11.sp, lineHeight = 15.sp)
                }
            }
        } else {
            item {
                CardSection(Modifier.fillMaxWidth()) {
                    // Typing clears any picked locality, so registration falls back to the
                    // free-text query. Picking an option sets the query to its name directly,
                    // without going through this change handler, so the selection survives.
                    SearchInput(query, "Search town or city", { value ->
                        query = value
                        selectedLocality = null
                        val q = value.trim()
                        val seq = ++searchSeq
                        // A trimmed query shorter than two characters clears the options without
                        // making a request. Because the counter was already incremented, any
                        // search still in flight is also discarded.
                        if (q.length < 2) { options = emptyList(); searching = false }
                        else scope.launch {
                            searching = true
                            runCatching { ResidenceApi.search(q) }
                                .onSuccess { if (seq == searchSeq) options = it }
                                .onFailure { if (seq == searchSeq) error = it.message ?: "Could not search localities" }
                            // Only the latest search may turn the spinner off. Otherwise an older
                            // request finishing first would hide it while a newer one is still
                            // running.
                            if (seq == searchSeq) searching = false
                        }
                    }, options, Modifier.fillMaxWidth()) { selectedLocality = it; query = it.optString("name") }
                    if (searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = resBlue)
                }
            }

            item {
                CardSection(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.LocationCity, null, tint = resBlue)
                        Spacer(Modifier.width(8.dp))
                        Text("Record a stay", color = resInk, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // Cancel returns to the overview and clears the locality and query, but
                        // keeps the dates and note.
                        TextButton(onClick = { tab = 0; selectedLocality = null; query = "" }) {
                            Text("Cancel")
                        }
                    }
                    CardHint("One locality at a time. Start and end dates are entered separately — we never guess your days.")
                    Spacer(Modifier.height(8.dp))
                    ResidentDate("Stay started", dateFrom) {
                        dateFrom = it
                        // Picking a start later than the current end clears the end. For example,
                        // an end on the 10th followed by a start on the 12th leaves the end blank.
                        if (dateTo.isNotBlank() && LocalDate.parse(it) > LocalDate.parse(dateTo)) dateTo = ""
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(confirmed, { confirmed = it })
                        Text("Stay confirmed", color = resInk)
                    }
                    ResidentDate("Stay ended (leave empty for days until today)", dateTo) {
                        // An end earlier than the start is silently ignored. While no start is
                        // set, any end is accepted, and setting a start afterwards clears that end
                        // if it comes too early.
                        if (dateFrom.isBlank() || LocalDate.parse(it) >= LocalDate.parse(dateFrom)) dateTo = it
                    }
                    OutlinedTextField(note, { note = it }, label = { Text("Optional note") },
                        minLines = 2, modifier = Modifier.fillMaxWidth())
                    // The button is enabled only when no request is running, a start date is set,
                    // and either a locality is picked or the query is non-blank. busy therefore
                    // prevents double submission.
                    Button(onClick = {
                        scope.launch {
                            busy = true; notice = ""
                            runCatching {
                                // entityId is sent only when the picked locality has a non-blank
                                // id, and the name comes from the pick or from the trimmed query.
                                // A blank end date is passed as it is, which matches the picker
                                // label's promise to count days until today.
                                ResidenceApi.registerDay(
                                    from = dateFrom,
                                    to = dateTo,
                                    status = if (confirmed) "confirmed" else "pending",
                                    entityId = selectedLocality?.optString("id")?.takeIf { it.isNotBlank() },
                                    entityName = if (selectedLocality != null) selectedLocality?.optString("name").orEmpty()
                                        else query.trim(),
                                    note = note,
                                )
                            }.onSuccess { notice = "Locality stay registered."; note = ""; dateFrom = ""; dateTo = ""; selectedLocality = null; query = ""; tab = 0; reloadSeed++ }
                                .onFailure { error = it.message ?: "Could not register locality stay" }
                            // busy is reset after either outcome. On success the form is cleared,
                            // the view switches to the overview and reloadSeed is bumped to
                            // refetch. On failure the input is kept and the message is shown.
                            busy = false
                        }
                    }, enabled = !busy && dateFrom.isNotBlank() && (selectedLocality != null || query.isNotBlank()),
                        modifier = Modifier.fillMaxWidth()) {
                        // A small spinner replaces the label while the request runs.
                        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Register locality stay")
                    }
                }
            }
        }
    }
}
