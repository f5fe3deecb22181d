/*
 * Fetches the state directory from CitizenStateApi once, then shows it as a searchable list
 * filtered by region, and swaps in a detail page when a row is tapped. CountryStatusScreen holds
 * all of the screen's state: the loaded entries, the loading and error flags, the search text, the
 * selected region tab and the selected state id. Rows and the back action only write
 * selectedStateId. The detail page is shown whenever that id matches a loaded entry. The detail
 * page stacks titled groups of label/value rows, and verifiedStatus and prettyStatus turn raw
 * status codes into display text.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun CountryStatusScreen() {
    // The list starts empty, so until the fetch finishes, regions holds only "All" and filtered is
    // empty.
    var states by remember { mutableStateOf<List<CitizenStateDirectoryEntry>>(emptyList()) }
    // Starts true so the first frame shows the loading text rather than "Showing 0 registered
    // states".
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var region by remember { mutableStateOf("All") }
    // Null means the list view. An id that matches no loaded entry also falls back to the list.
    var selectedStateId by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        loading = true
        try {
            states = CitizenStateApi.stateDirectory()
            // A stale error message is cleared only after a successful fetch.
            error = null
        } catch (t: Throwable) {
            // An exception with no message still produces visible text, so the error branch never
            // shows a blank line.
            error = t.message ?: "State directory unavailable"
        } finally {
            // Runs on both success and failure, so the screen always leaves the loading branch
            // once the fetch ends.
            loading = false
        }
    }
    // Opening a state replaces the list with its detail view.
    val selected = states.firstOrNull { it.stateId == selectedStateId }
    // The early return skips the list UI entirely. query and region are declared above it, so the
    // search text and region tab are still in place when Back clears the selection.
    if (selected != null) {
        CountryGovernmentDetail(selected) { selectedStateId = null }
        return
    }
    // Blank regions are dropped, then duplicates are removed, the rest are sorted, and "All" is
    // put first. For example, regions "Europe", "Asia", "Europe" and "" become All, Asia, Europe.
    val regions = remember(states) { listOf("All") + states.map { it.region }.filter { it.isNotBlank() }.distinct().sorted() }
    // needle is derived only from query, so keying the filter below on query keeps it in step with
    // needle.
    val needle = query.trim().lowercase(Locale.ROOT)
    // Region "All" passes every entry, and a blank needle passes every entry. Otherwise the needle
    // must appear as a case-insensitive substring of one of the five fields. For example, query "
    // Eur " becomes "eur", which matches region "Europe".
    val filtered = remember(states, query, region) {
        states.filter { state ->
            (region == "All" || state.region == region) &&
                (needle.isBlank() || listOf(state.officialStateName, state.formalStateName, state.predecessorCountry, state.primaryAnimal, state.region).any { it.lowercase(Locale.ROOT).contains(needle) })
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                Text("Country status", color = CountryStatusInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, null, Modifier.size(16.dp)) },
                    placeholder = { Text("Search states...", fontSize = 13.sp) },
                    colors = TextFieldDefaults.colors(focusedContainerColor = Color(0xFFF7F7FB), unfocusedContainerColor = Color(0xFFF7F7FB)),
                )
            }
        }
        // The selected tab is bold and blue, with a 2px underline drawn 10px below the text's
        // bounds. Tapping a tab changes only region, so the search text is kept.
        item { Row(Modifier.fillMaxWidth().padding(vertical = 14.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(17.dp)) {
            regions.forEach { tab -> Text(tab, color = if (tab == region) CountryStatusBlue else CountryStatusMuted, fontSize = 12.sp, fontWeight = if (tab == region) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.clickable { region = tab }.then(if (tab == region) Modifier.drawBehind { val y = size.height + 10f; drawLine(CountryStatusBlue, Offset(0f, y), Offset(size.width, y), 2f) } else Modifier)) }
        }; HorizontalDivider(color = Color(0xFFE3E3EA), thickness = 0.5.dp) }
        // Loading takes priority over error, and error over the list. The count shown reflects
        // both the region and the query filters.
        if (loading) item { Text("Loading state directory...", color = CountryStatusInk) }
        else if (error != null) item { Text(error!!, color = Color(0xFFB91C1C)) }
        else {
            item { Text("Showing ${filtered.size} registered states", color = CountryStatusMuted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 12.dp)) }
            // stateId must be unique across entries, because LazyColumn rejects duplicate keys.
            // Keying by it keeps each row's identity stable as the filter changes.
            items(filtered, key = { it.stateId }) { state ->
                CountryStateRow(state) { selectedStateId = state.stateId }
                HorizontalDivider(color = Color(0xFFF2F2F6), thickness = 0.5.dp)
            }
        }
    }
}

@Composable
private fun CountryStateRow(entry: CitizenStateDirectoryEntry, onClick: () -> Unit) {
    // Padding is applied after clickable, so the tap target and ripple include the vertical
    // padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(42.dp), RoundedCornerShape(11.dp), Color(0xFFEAF1FF)) { Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.Place, null, Modifier.size(20.dp), tint = CountryStatusBlue) } }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.officialStateName, color = Color(0xFF101828), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("${entry.predecessorCountry} · ${entry.region}", color = CountryStatusMuted, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank status or "UNVERIFIED" shows as unverified. Any other code is
                // prettified, for example "ACTIVE_RULE" becomes "Government · Active Rule".
                StatusLabel(if (entry.governmentStatus.isNotBlank() && entry.governmentStatus != "UNVERIFIED") "Government · ${prettyStatus(entry.governmentStatus)}" else "Government · unverified")
                // A null stateHealth means no score yet. Otherwise it shows as, for example,
                // "Health · 72/100".
                StatusLabel(entry.stateHealth?.let { "Health · $it/100" } ?: "Health · awaiting score")
            }
        }
        Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = Color(0xFF98A2B3))
    }
}

@Composable
private fun StatusLabel(text: String) =
    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFF5F7FA)) { Text(text, modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp), color = Color(0xFF475467), fontSize = 9.sp) }

/**
 * The whole page sits in one lazy item, so it scrolls as a single block.
 */
@Composable
private fun CountryGovernmentDetail(entry: CitizenStateDirectoryEntry, onBack: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
    ) {
        item {
            Column {
                Row(
                    Modifier.clickable(onClick = onBack),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.ArrowBack, null, Modifier.size(15.dp), tint = CountryStatusInk)
                    Spacer(Modifier.width(5.dp))
                    Text("Back", color = CountryStatusInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(18.dp))
                Text("GOVERNMENT DETAIL", color = CountryStatusMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(
                    entry.officialStateName,
                    modifier = Modifier.padding(top = 4.dp),
                    color = CountryStatusInk,
                    fontSize = 24.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // verifiedStatus also formats the animal field, so a blank value or "UNVERIFIED"
                // reads "Awaiting verified source", and "snow_leopard" reads "Snow Leopard".
                Text(
                    "National animal: ${verifiedStatus(entry.primaryAnimal)}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = CountryStatusMuted,
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                )
                DetailSection("Official identity") {
                    StateFact("Formal name", entry.formalStateName)
                    StateFact("Predecessor country", entry.predecessorCountry)
                    StateFact("Government status", verifiedStatus(entry.governmentStatus))
                }
                // Each helper is called with the entry, and its result is invoked inside the
                // section's content lambda.
                DetailSection("State identity") { StateIdentityFacts(entry)() }
                DetailSection("Government") { GovernmentFacts(entry)() }
                DetailSection("State health") { ScoreFacts(entry)() }
                DetailSection("Scenario") { ScenarioFacts(entry)() }
                DetailSection("Integration") { IntegrationFacts(entry)() }
                DetailSection("Capacity") { CapacityFacts(entry)() }
                DetailSection("Replication") { ReplicationFacts(entry)() }
                DetailSection("Status data") { StatusDataFacts(entry)() }
                DetailSection("Institutions") {
                    // The six labels always appear in this order. Each nullable field falls back
                    // to a placeholder, except Executive, which falls back to the official state
                    // name. The else branch cannot be reached for the listed names.
                    listOf("Constitution", "Executive", "Legislature", "Courts", "Central bank", "Treasury").forEach { name ->
                        StateFact(
                            name,
                            when (name) {
                                "Constitution" -> entry.constitution ?: "Awaiting institutional register"
                                "Executive" -> entry.executive ?: entry.officialStateName
                                "Legislature" -> entry.legislature ?: "Awaiting institutional register"
                                "Courts" -> entry.courtSystem ?: "Awaiting institutional register"
                                "Central bank" -> entry.centralBank?.let { "$it state machinery" } ?: "Awaiting institutional register"
                                "Treasury" -> entry.treasuryRegistry?.let { "Source ${verifiedStatus(it)}" } ?: "Awaiting institutional register"
                                else -> "Awaiting institutional register"
                            },
                        )
                    }
                }
                DetailSection("State resources") {
                    // Precedence is currencyDisplay, then currencyName with an optional code, then
                    // the placeholder. For example, name "Mark" with code "MRK" gives "Mark
                    // (MRK)", and with no code gives "Mark".
                    StateFact(
                        "Currency",
                        entry.currencyDisplay ?: entry.currencyName?.let { name ->
                            "$name${entry.currencyCode?.let { " ($it)" } ?: ""}"
                        } ?: "Awaiting verified currency",
                    )
                    StateFact("Head of state", entry.headOfState ?: "Awaiting institutional register")
                }
                // Only the grace-period row reads from the entry. The four stage rows are fixed
                // text.
                DetailSection("Integrity record") {
                    Text("Now showing every value the citizens contract makes available.", color = CountryStatusMuted, fontSize = 12.sp)
                    StateFact("First claim after 60s", entry.gracePeriodDays?.let { "$it days" } ?: "Awaiting contract status")
                    StateFact("Corruption stage 1", "Balance below 50%")
                    StateFact("Corruption stage 2", "10% treasury deducted")
                    StateFact("Corruption stage 3", "Loss reported to the citizen app")
                    StateFact("Dead-state notice", "At 0 points")
                }
                DetailSection("Viewer tier") {
                    StateFact("Authentication", "Pauid identity required")
                }
                Text("GOVERNMENT HEALTH", color = CountryStatusMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // A null score shows "Awaiting score" in the large numeric slot.
                Text(entry.stateHealth?.toString() ?: "Awaiting score", color = CountryStatusBlue, fontSize = 54.sp, lineHeight = 54.sp, fontWeight = FontWeight.Bold)
                Text("Derived from verified on-chain score", color = CountryStatusMuted, fontSize = 12.sp, lineHeight = 20.sp, modifier = Modifier.padding(bottom = 22.dp))
            }
        }
    }
}

/**
 * No container of its own, so the title, content and spacers are placed directly into the caller's
 * Column. This works because each section is called inside that Column.
 */
@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Text(title, color = CountryStatusMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    content()
    Spacer(Modifier.height(20.dp))
}

/**
 * The label column is fixed at 128dp and the value takes the remaining width and wraps. Top
 * alignment keeps the label level with the first line of a multi-line value.
 */
@Composable
internal fun StateFact(label: String, value: String) =
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = CountryStatusMuted, fontSize = 12.sp, modifier = Modifier.width(128.dp))
        Text(value, color = Color(0xFF101828), fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
    }

/**
 * A blank value or "UNVERIFIED" maps to the placeholder. Any other value goes through
 * prettyStatus, for example "IN_TRANSITION" becomes "In Transition".
 */
internal fun verifiedStatus(value: String): String = if (value.isNotBlank() && value != "UNVERIFIED") prettyStatus(value) else "Awaiting verified source"
/**
 * The steps are: lowercase, turn underscores into spaces, split on spaces, drop empty pieces, then
 * capitalise each word. For example, "__A__B" becomes "  a  b", which splits to "", "", "a", "",
 * "b", filters to "a", "b", and joins to "A B". A blank input returns "".
 */
internal fun prettyStatus(value: String): String = value.lowercase(Locale.ROOT).replace('_', ' ').split(' ').filter { it.isNotBlank() }.joinToString(" ") { it.replaceFirstChar { char -> char.uppercase(Locale.ROOT) } }
private val CountryStatusBlue = Color(0xFF1266E9)
private val CountryStatusInk = Color(0xFF0D1A3B)
private val CountryStatusMuted = Color(0xFF667085)
