/*
 * Shows an entertainment hub screen built from two JSON payloads fetched from
 * CitizenEntertainmentApi. The summary object feeds the Explore, Comedy, Events and Play tabs, and
 * the activity object feeds the Tickets and Activity tabs. The top-level screen owns all the
 * state: the selected tab, both payloads, the error text, the loading flag and the open dialog. It
 * passes read-only JSON and callbacks down to private tab composables, which turn JSON arrays into
 * uniform title/detail/state rows with placeholder cards for headers and empty lists. The two
 * dialogs post self-exclusion and limit changes, then reload both payloads through the same
 * refresh routine.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CitizenEntertainmentScreen(onAction: (String) -> Unit) {
    // Coroutines launched by refresh and by the dialog saves run in this composition-bound scope,
    // so they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These labels are also the keys of the when dispatch below, so renaming one here needs the
    // same change there.
    val tabs = listOf("Explore", "Comedy", "Events", "Play", "Tickets", "Activity")
    // remember keeps these values only while the screen stays in composition; re-entering resets
    // the tab to Explore and the payloads to null, and the LaunchedEffect loads again.
    var tab by remember { mutableStateOf("Explore") }
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var activity by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Holds "exclude", "limit" or null, and both dialogs read this one value, so at most one
    // dialog is open at a time.
    var dialog by remember { mutableStateOf<String?>(null) }

    // A local function, so it captures the scope and the state setters; the Explore Refresh button
    // and both dialog success paths call it.
    fun refresh() {
        scope.launch {
            loading = true
            error = null
            // If the summary fetch fails, its exception message goes to error and root keeps its
            // previous value, so an earlier successful payload stays on screen.
            runCatching { root = CitizenEntertainmentApi.summary() }.onFailure { error = it.message }
            // Runs after the summary call in the same coroutine, so the two requests are
            // sequential, not parallel.
            runCatching { activity = CitizenEntertainmentApi.activity() }.onFailure { error = it.message }
            // runCatching absorbs exceptions from both calls, so this line is always reached and
            // the loading flag is cleared.
            loading = false
        }
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Entertainment", color = EntInk, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Events · comedy · lottery · betting · gaming · tickets", color = EntMuted, fontSize = 11.sp)
        }
        // Horizontal scrolling lets the six tab buttons overflow narrow screens without wrapping.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The selected tab is drawn as a filled Button and the others as outlined buttons;
            // both kinds set tab, so tapping the current tab leaves it unchanged.
            tabs.forEach { choice ->
                if (tab == choice) {
                    Button(onClick = { tab = choice }) { Text(choice, fontSize = 10.sp) }
                } else {
                    OutlinedButton(onClick = { tab = choice }) { Text(choice, fontSize = 10.sp) }
                }
            }
        }
        // Shown above the tab content until the next refresh clears it at start.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(12.dp)) }
        // The progress bar appears only before the first summary arrives; later refreshes keep the
        // old content visible while loading.
        if (loading && root == null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // If the summary has never loaded, every summary tab renders from an empty object and
            // shows its empty-state cards.
            val payload = root ?: JSONObject()
            // Tickets and Activity take the possibly null activity payload instead of payload.
            when (tab) {
                "Explore" -> EntExplore(payload, ::refresh)
                "Comedy" -> EntComedy(payload)
                "Events" -> EntEvents(payload)
                "Play" -> EntPlay(payload)
                "Tickets" -> EntTickets(activity)
                "Activity" -> EntActivity(activity, { dialog = "exclude" }, { dialog = "limit" })
                else -> {}
            }
        }
    }
    // The dialog closes only on success; on failure it stays open and the message is set in error
    // on the screen behind it.
    if (dialog == "exclude") EntSelfExcludeDialog({ dialog = null }) { days ->
        scope.launch {
            runCatching { CitizenEntertainmentApi.selfExclude(JSONObject().put("days", days)) }
                .onSuccess { dialog = null; refresh() }
                .onFailure { error = it.message }
        }
    }
    // kind is "STAKE" or "TIME" as chosen in the dialog, and value is the raw text the user typed.
    if (dialog == "limit") EntSelfLimitDialog({ dialog = null }) { kind, value ->
        scope.launch {
            runCatching { CitizenEntertainmentApi.setLimit(kind, value) }
                .onSuccess { dialog = null; refresh() }
                .onFailure { error = it.message }
        }
    }
}

@Composable
private fun EntExplore(root: JSONObject, refresh: () -> Unit) {
    // A missing counts object falls back to an empty one, so every metric shows 0.
    val counts = root.optJSONObject("counts") ?: JSONObject()
    val events = root.optJSONArray("events").objects()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each metric has weight 1f, so the two cards in a row split the width evenly.
                    EntMetric("Events", counts.int("event"), Modifier.weight(1f))
                    EntMetric("Shows", counts.int("comedy"), Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EntMetric("Games", counts.int("game"), Modifier.weight(1f))
                    EntMetric("Claims", counts.int("ticket"), Modifier.weight(1f))
                }
            }
        }
        item { Button(onClick = refresh, modifier = Modifier.fillMaxWidth()) { Text("Refresh") } }
        // Explore caps the list at the first 30 events; for example, with 45 events it shows 30
        // rows, and the Events tab lists all 45.
        if (events.isEmpty()) item { EntEmpty("No events") } else items(events.take(30)) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
        item { EntEmpty("More in Events, Comedy and Play") }
    }
}

@Composable
private fun EntComedy(root: JSONObject) {
    val comedy = root.optJSONArray("comedy").objects()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item { EntEmpty("Comedy and mixed shows") }
        item { EntEmpty("Shows") }
        if (comedy.isEmpty()) item { EntEmpty("No comedy") } else items(comedy) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
    }
}

@Composable
private fun EntEvents(root: JSONObject) {
    val events = root.optJSONArray("events").objects()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { EntEmpty("Events and tournaments") }
        if (events.isEmpty()) item { EntEmpty("No events") } else items(events) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
    }
}

@Composable
private fun EntPlay(root: JSONObject) {
    // These labels are matched in the when below, and "Draws" is handled by its else branch.
    val filters = listOf("Lottery", "Betting", "Casino/Gaming", "Draws")
    // The filter lives inside EntPlay, so switching to another tab and back resets it to Lottery.
    var filter by remember { mutableStateOf("Lottery") }
    val games = root.optJSONArray("games").objects()
    val draws = root.optJSONArray("draws").objects()
    val markets = root.optJSONArray("markets").objects()
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            filters.forEach { label -> FilterChip(selected = filter == label, onClick = { filter = label }, label = { Text(label, fontSize = 10.sp) }) }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (filter) {
                "Lottery" -> {
                    // The match is exact and case-sensitive; a game with no game_class reads as
                    // the dash placeholder and therefore lands under Casino/Gaming.
                    val lottery = games.filter { it.text("game_class") == "LOTTERY" }
                    item { EntEmpty("State-run periodic draws") }
                    if (lottery.isEmpty()) item { EntEmpty("No lottery") } else items(lottery) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
                }
                "Betting" -> {
                    item { EntEmpty("Event-based bets") }
                    // Betting rows come from the markets array, not from games.
                    if (markets.isEmpty()) item { EntEmpty("No betting") } else items(markets) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
                }
                "Casino/Gaming" -> {
                    // Everything in games except LOTTERY and BETTING classes; games tagged BETTING
                    // appear in neither this list nor the Betting list, which reads markets.
                    val casino = games.filter { it.text("game_class") != "LOTTERY" && it.text("game_class") != "BETTING" }
                    item { EntEmpty("Regulated games") }
                    if (casino.isEmpty()) item { EntEmpty("No casino") } else items(casino) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
                }
                else -> {
                    item { EntEmpty("Draw history and outcomes") }
                    if (draws.isEmpty()) item { EntEmpty("No draws") } else items(draws) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
                }
            }
        }
    }
}

@Composable
private fun EntTickets(activity: JSONObject?) {
    // Before the activity payload loads, ?. yields null and objects() turns null into an empty
    // list, so "No tickets" is shown.
    val tickets = activity?.optJSONArray("tickets").objects()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { EntEmpty("Ticket receipts, payment state and redemption state") }
        if (tickets.isEmpty()) item { EntEmpty("No tickets") } else items(tickets) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
    }
}

@Composable
private fun EntActivity(activity: JSONObject?, openExclusion: () -> Unit, openLimit: () -> Unit) {
    // Each of the three lists falls back to empty while activity is null.
    val claims = activity?.optJSONArray("claims").objects()
    val exclusions = activity?.optJSONArray("exclusions").objects()
    val limits = activity?.optJSONArray("limits").objects()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = openExclusion, modifier = Modifier.weight(1f)) { Text("Self-exclude") }
                Button(onClick = openLimit, modifier = Modifier.weight(1f)) { Text("Set limit") }
            }
        }
        item { EntEmpty("Claims, payments, exclusions and limits") }
        if (claims.isEmpty()) item { EntEmpty("No claims") } else items(claims) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
        item { EntEmpty("Exclusions") }
        if (exclusions.isEmpty()) item { EntEmpty("No exclusions") } else items(exclusions) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
        item { EntEmpty("Limits") }
        if (limits.isEmpty()) item { EntEmpty("No limits") } else items(limits) { EntRow(it.text("title"), it.text("detail"), it.text("state")) }
    }
}

@Composable
private fun EntSelfExcludeDialog(close: () -> Unit, save: (Int) -> Unit) {
    // The days value is held as text so the field can hold partial input, and it is parsed only
    // when Save is pressed.
    var days by remember { mutableStateOf("30") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Self-exclusion") },
        text = {
            Column {
                // This dialog passes 0 through unchanged; whether 0 means no end is up to the
                // API's handling in selfExclude.
                Text("Exclude this account from regulated gaming for the selected period. Use 0 for no end date.")
                OutlinedTextField(days, { days = it }, label = { Text("Days") })
            }
        },
        // Unparseable input falls back to 30 days
        confirmButton = { Button(onClick = { save(days.toIntOrNull() ?: 30) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

@Composable
private fun EntSelfLimitDialog(close: () -> Unit, save: (String, String) -> Unit) {
    // The chips toggle between the two kinds, and the field label follows the choice (Minutes for
    // TIME, Amount otherwise).
    var kind by remember { mutableStateOf("STAKE") }
    // The value is never parsed here, so any non-blank text, numeric or not, reaches setLimit as
    // typed.
    var value by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Entertainment limit") },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = kind == "STAKE", onClick = { kind = "STAKE" }, label = { Text("Stake") })
                    FilterChip(selected = kind == "TIME", onClick = { kind = "TIME" }, label = { Text("Time") })
                }
                // Save further down is enabled only while this field is non-blank.
                OutlinedTextField(value, { value = it }, label = { Text(if (kind == "TIME") "Minutes" else "Amount") })
            }
        },
        confirmButton = { Button(onClick = { save(kind, value) }, enabled = value.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

@Composable
private fun EntMetric(label: String, value: Int, modifier: Modifier = Modifier) {
    // tonalElevation gives the card a slight tint against the white screen background.
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) {
        Column(modifier = Modifier.padding(11.dp)) {
            Text("$value", color = EntInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(label, color = EntMuted, fontSize = 9.sp)
        }
    }
}

@Composable
internal fun EntRow(title: String, detail: String, status: String) {
    // The text column takes weight 1f, so it fills the width left over after the status chip.
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) {
        Row(modifier = Modifier.fillMaxWidth().padding(13.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = EntInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, color = EntMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // "\u2014" marks a missing status, so no chip is shown
            if (status != "\u2014") AssistChip(onClick = {}, label = { Text(status) })
        }
    }
}

@Composable
private fun EntEmpty(text: String) {
    // A light fill sets header and empty-state cards apart from the white data rows.
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA)) {
        Text(text, color = EntMuted, fontSize = 11.sp, modifier = Modifier.padding(16.dp))
    }
}

/**
 * A null array gives an empty list, and elements that are not objects become empty JSONObjects
 * that render as dash rows. For example, a three-element array with a string at index 1 yields
 * three objects, and the middle one is empty.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    (0 until (this?.length() ?: 0)).map { this?.optJSONObject(it) ?: JSONObject() }

/**
 * A missing key yields 0.
 */
private fun JSONObject.int(key: String): Int = optInt(key, 0)

/**
 * A missing or blank value becomes an em dash, which EntRow treats as having no status.
 */
internal fun JSONObject.text(key: String): String = optString(key).ifBlank { "\u2014" }

/**
 * The dark text color shared by titles, metric values and the header.
 */
private val EntInk = Color(0xFF111828)

/**
 * The secondary text color for details, labels and empty-state cards.
 */
private val EntMuted = Color(0xFF667085)
