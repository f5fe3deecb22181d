/*
 * Builds a tabbed Compose screen for food and drinking-water safety. The top screen loads one
 * summary JSON object through CitizenFoodWaterApi.summary() into shared state, and the Home, Food
 * and Water tabs each read their own arrays from it, while Home and Report are handed the same
 * reload callback. Verify and Profile keep their own query, result and error holders, and Report
 * and Profile get the private preferences file owned by the top screen. Small metric, card and
 * empty-state composables render every row, and fields missing from the JSON become a dash that
 * the card hides in detail and chip positions.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a JSON array into a list of objects, giving an empty list for a null array so callers can
 * test isEmpty without a null check.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    buildList {
        if (array == null) return@buildList
        // An element that is not an object becomes an empty JSONObject, so list positions still
        // match the array: for [{"a":1}, 5] the result has two entries, the second reading as
        // dashes in every field.
        for (index in 0 until array.length()) add(array.optJSONObject(index) ?: JSONObject())
    }

/**
 * Returns the field's text, or "—" when the key is missing or the value is blank; FoodWaterCard
 * and the verify row compare against this exact dash to hide a detail or chip.
 */
private fun JSONObject.s(k: String): String =
    optString(k).takeIf { it.isNotBlank() } ?: "—"

@Composable
fun CitizenFoodWaterScreen(onAction: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered so the preferences object is looked up once per composition, not on every
    // recomposition; Report and Profile both receive it.
    val prefs = remember { context.getSharedPreferences("talsadex_foodwater", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val tabs = listOf("Home", "Catalog", "Food", "Water", "Verify", "Report", "Profile")
    // Must hold one of the strings in tabs, because the when block below matches the same
    // literals; a value outside them renders no content.
    val selectedTab = remember { mutableStateOf("Home") }
    // Stays null until the first successful load; a failed reload sets only error, so earlier data
    // keeps showing.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the progress bar shows on first frame, before the effect has begun loading.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition; runCatching turns any thrown exception into
    // the error text, and loading is cleared on success and failure alike. The Home and Report
    // callbacks repeat these same steps.
    LaunchedEffect(Unit) { scope.launch { loading.value = true; error.value = null; runCatching { CitizenFoodWaterApi.summary() }.onSuccess { data.value = it }.onFailure { error.value = it.message }; loading.value = false } }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Consumption", fontSize = 25.sp, fontWeight = FontWeight.Bold); Text("Food safety · drinking-water safety · supply security", fontSize = 11.sp, color = Color(0xFF667085))
        }
        // Scrolls sideways because seven tab buttons may be wider than the screen.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The selected tab draws as a filled Button and the rest as outlined; a click only
            // changes selectedTab and recomposition swaps the content.
            tabs.forEach { tab -> if (tab == selectedTab.value) Button(onClick = { selectedTab.value = tab }) { Text(tab, fontSize = 11.sp) } else OutlinedButton(onClick = { selectedTab.value = tab }) { Text(tab, fontSize = 11.sp) } }
        }
        // Shown above the content of whichever tab is open, since the error belongs to the shared
        // summary load.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(12.dp)) }
        // The bar replaces content only while nothing has loaded yet; during a reload with data
        // present the old lists stay. If the first load fails, root becomes an empty object and
        // each tab shows its empty state.
        if (loading.value && data.value == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else {
            val root = data.value ?: JSONObject()
            // Switching tabs removes the previous branch from composition, so state remembered
            // inside a tab is lost when leaving it.
            when (selectedTab.value) {
                "Home" -> FoodWaterHome(root) { scope.launch { loading.value = true; error.value = null; runCatching { CitizenFoodWaterApi.summary() }.onSuccess { data.value = it }.onFailure { error.value = it.message }; loading.value = false } }
                "Catalog" -> ConsumptionCatalogScreen()
                "Food" -> FoodWaterFood(root) { selectedTab.value = "Verify" }
                "Water" -> FoodWaterWater(root)
                "Verify" -> FoodWaterVerify()
                "Report" -> FoodWaterReport(prefs) { scope.launch { loading.value = true; error.value = null; runCatching { CitizenFoodWaterApi.summary() }.onSuccess { data.value = it }.onFailure { error.value = it.message }; loading.value = false } }
                "Profile" -> FoodWaterProfile(prefs)
            }
        }
    }
}

/**
 * A missing counts object becomes empty, so each optInt below reads 0. Rows go in fixed order:
 * counts, refresh, alerts or their empty card, recalls header, recalls or their empty card.
 */
@Composable private fun FoodWaterHome(root: JSONObject, refresh: () -> Unit) {
    val counts = root.optJSONObject("counts") ?: JSONObject(); val alerts = objects(root.optJSONArray("alerts")); val recalls = objects(root.optJSONArray("recalls"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { FoodWaterHomeCounts(counts) }
        item { FoodWaterHomeActions(refresh) }
        // items(size) hands only an index, so the whole list and index are passed and the row
        // picks its own element.
        if (alerts.isEmpty()) item { FoodWaterNoAlerts() } else items(alerts.size) { index -> FoodWaterAlertItem(alerts, index) }
        item { FoodWaterRecallsHeader() }
        if (recalls.isEmpty()) item { FoodWaterNoRecalls() } else items(recalls.size) { index -> FoodWaterRecallItem(recalls, index) }
    }
}

/**
 * Reads the same recalls array as Home; its header button switches the parent to the Verify tab.
 */
@Composable private fun FoodWaterFood(root: JSONObject, openVerify: () -> Unit) {
    val recalls = objects(root.optJSONArray("recalls"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { FoodWaterFoodHeader(openVerify) }
        item { FoodWaterFoodIntro() }
        if (recalls.isEmpty()) item { FoodWaterNoFoodRecalls() } else items(recalls.size) { index -> FoodWaterFoodRecallItem(recalls, index) }
    }
}

@Composable private fun FoodWaterWater(root: JSONObject) {
    // Each water entry is one notice row, and an absent array yields the empty card.
    val water = objects(root.optJSONArray("water"))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FoodWaterWaterIntro() }
        if (water.isEmpty()) item { FoodWaterNoWater() } else items(water.size) { index -> FoodWaterWaterItem(water, index) }
    }
}

@Composable private fun FoodWaterVerify() {
    // These holders live only while the Verify tab is shown, so a query and result are cleared
    // after moving to another tab.
    val scope = rememberCoroutineScope(); val queryText = remember { mutableStateOf("") }; val result = remember { mutableStateOf<JSONObject?>(null) }; val error = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { FoodWaterVerifyIntro() }
        // This overload takes the scope and state holders and receives the query and result, while
        // the two-argument overload below renders each found row.
        item { FoodWaterVerifyItem(scope, error, queryText, result) }
        result.value?.let { root ->
            listOf("products", "lots", "entities", "water").forEach { key -> val values = objects(root.optJSONArray(key)); if (values.isNotEmpty()) { item { FoodWaterVerifySection(key) }; items(values.size) { index -> FoodWaterVerifyItem(values, index) } } }
            // Counts raw array lengths: products of length 2 with lots missing gives 2, so no
            // empty card; objects() keeps every element, so the lists shown match these counts.
            val total = listOf("products", "lots", "entities", "water").sumOf { root.optJSONArray(it)?.length() ?: 0 }
            // Shown only when a result arrived and all four arrays are absent or empty.
            if (total == 0) item { FoodWaterVerifyEmpty() }
        }
    }
}

@Composable private fun FoodWaterReport(prefs: android.content.SharedPreferences, refresh: () -> Unit) {
    // The category selection starts at the first entry, UNSAFE_FOOD, and every form value is
    // passed as a holder to FoodWaterReportItem.
    val scope = rememberCoroutineScope(); val categories = listOf("UNSAFE_FOOD", "FOODBORNE_ILLNESS", "ADULTERATED_PRODUCT", "HYGIENE", "ILLEGAL_OPERATION", "WATER_CONTAMINATION", "WATER_TASTE_ODOR_COLOR", "WATER_SUPPLY"); val category = remember { mutableStateOf(categories[0]) }; val detail = remember { mutableStateOf("") }; val location = remember { mutableStateOf("") }; val reference = remember { mutableStateOf("") }; val error = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { FoodWaterReportIntro() }
        item { FoodWaterReportItem(scope, prefs, refresh, categories, category, detail, location, reference, error) }
    }
}

@Composable private fun FoodWaterProfile(prefs: android.content.SharedPreferences) {
    // The receipt field starts from the "receipt" preference; getString may return null, so the
    // elvis keeps an empty field instead.
    val scope = rememberCoroutineScope(); val receipt = remember { mutableStateOf(prefs.getString("receipt", "") ?: "") }; val result = remember { mutableStateOf<JSONObject?>(null) }; val error = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { FoodWaterProfileForm(scope, receipt, error, result) }
        result.value?.let { profile -> item { FoodWaterProfileResult(profile) } }
    }
}

/**
 * Shows an integer large above a small label; callers pass a weight modifier to share a row
 * evenly.
 */
@Composable internal fun FoodWaterMetric(label: String, value: Int, modifier: Modifier = Modifier) { Surface(modifier, shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) { Column(Modifier.padding(12.dp)) { Text(value.toString(), fontSize = 22.sp, fontWeight = FontWeight.Bold); Text(label, fontSize = 9.sp, color = Color(0xFF667085)) } } }
/**
 * The title always shows, even as a dash, while a blank or "—" detail or state is left out
 * entirely, so absent fields leave no stray dash.
 */
@Composable internal fun FoodWaterCard(title: String, detail: String, state: String) { Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) { Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold); if (detail.isNotBlank() && detail != "—") Text(detail, fontSize = 10.sp, color = Color(0xFF667085), modifier = Modifier.padding(top = 3.dp)) }; if (state.isNotBlank() && state != "—") AssistChip(onClick = {}, label = { FoodWaterStateLabel(state) }) } } }
/**
 * Muted panel used for every empty list and for the verify no-match message.
 */
@Composable internal fun FoodWaterEmpty(text: String) { Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA)) { Text(text, Modifier.padding(16.dp), color = Color(0xFF667085), fontSize = 11.sp) } }

// The list pieces of the tabs above. Rows read the summary's alerts, recalls and water arrays and
// the verify result's products, lots, entities and water arrays.
@Composable private fun FoodWaterHomeCounts(counts: JSONObject) { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FoodWaterMetric("Active alerts", counts.optInt("activeAlerts"), Modifier.weight(1f)); FoodWaterMetric("Open recalls", counts.optInt("openRecalls"), Modifier.weight(1f)); FoodWaterMetric("Water notices", counts.optInt("waterNotices"), Modifier.weight(1f)) } }
@Composable private fun FoodWaterHomeActions(refresh: () -> Unit) { OutlinedButton(onClick = refresh) { Text("Refresh") } }
@Composable private fun FoodWaterNoAlerts() = FoodWaterEmpty("Food and drinking-water safety alerts will appear here.")
/**
 * Detail joins message and sent_at with a newline, so one missing field still shows a dash in the
 * text; the whole string is never exactly "—", so the line always appears.
 */
@Composable private fun FoodWaterAlertItem(rows: List<JSONObject>, index: Int) { val row = rows[index]; FoodWaterCard(row.s("title"), row.s("message") + "\n" + row.s("sent_at"), row.s("severity")) }
@Composable private fun FoodWaterRecallsHeader() = Text("Current recalls", fontSize = 18.sp, fontWeight = FontWeight.Bold)
@Composable private fun FoodWaterNoRecalls() = FoodWaterEmpty("No open recalls right now.")
/**
 * Underscores in the reason become spaces, so "ILLEGAL_OPERATION" reads "ILLEGAL OPERATION";
 * product_name fills the chip.
 */
@Composable private fun FoodWaterRecallItem(rows: List<JSONObject>, index: Int) { val row = rows[index]; FoodWaterCard(row.s("title"), "${row.s("case_number")} · ${row.s("reason").replace('_', ' ')}\n${row.s("description")}", row.s("product_name")) }
@Composable private fun FoodWaterFoodHeader(openVerify: () -> Unit) { Row(verticalAlignment = Alignment.CenterVertically) { Text("Food safety", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Button(openVerify) { Text("Verify") } } }
@Composable private fun FoodWaterFoodIntro() = Text("Recalls and safety notices for food products sold here.", color = Color(0xFF667085), fontSize = 12.sp)
@Composable private fun FoodWaterNoFoodRecalls() = FoodWaterEmpty("No food recalls right now.")
/**
 * Delegates so Food and Home draw recalls the same way.
 */
@Composable private fun FoodWaterFoodRecallItem(rows: List<JSONObject>, index: Int) = FoodWaterRecallItem(rows, index)
@Composable private fun FoodWaterWaterIntro() { Text("Drinking water", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("Water safety notices and test results by supply area.", color = Color(0xFF667085), fontSize = 12.sp) }
@Composable private fun FoodWaterNoWater() = FoodWaterEmpty("No drinking-water notices for your area.")
/**
 * Area and test time share one detail line, and status fills the chip.
 */
@Composable private fun FoodWaterWaterItem(rows: List<JSONObject>, index: Int) { val row = rows[index]; FoodWaterCard(row.s("name"), "${row.s("area")} · ${row.s("tested_at")}", row.s("status")) }
@Composable private fun FoodWaterVerifyIntro() { Text("Verify a product or water source", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("Enter a product code, lot number, business name or water supplier phone.", color = Color(0xFF667085), fontSize = 12.sp) }
/**
 * Capitalizes only the first letter of the key: "lots" becomes "Lots".
 */
@Composable private fun FoodWaterVerifySection(key: String) = Text(key.replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.Bold)
/**
 * Dashes are filtered out before joining: code "A1" with no category gives "A1", and neither
 * present gives an empty detail that the card hides.
 */
@Composable private fun FoodWaterVerifyItem(rows: List<JSONObject>, index: Int) { val row = rows[index]; FoodWaterCard(row.s("name"), listOf(row.s("code"), row.s("category")).filter { it != "—" }.joinToString(" · "), row.s("status")) }
@Composable private fun FoodWaterVerifyEmpty() = FoodWaterEmpty("Nothing found for that code. Check the label, or report the product.")
@Composable private fun FoodWaterReportIntro() { Text("Report an issue", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("Food poisoning with severe symptoms or contaminated water in use: call 112 first.", color = Color(0xFF667085), fontSize = 11.sp) }
/** Looks a report up by the receipt the Report tab saved. */
@Composable private fun FoodWaterProfileForm(scope: CoroutineScope, receipt: MutableState<String>, error: MutableState<String?>, result: MutableState<JSONObject?>) {
    Text("Track a report", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // Edits change only this holder; nothing here writes the receipt back to preferences.
    OutlinedTextField(receipt.value, { receipt.value = it }, label = { Text("Receipt") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    // The receipt is trimmed before lookup and the button stays disabled while it is blank. Error
    // is cleared first, and result is replaced only on success, so a failed check leaves the
    // previous result shown.
    Button({ scope.launch { error.value = null; runCatching { CitizenFoodWaterApi.status(receipt.value.trim()) }.onSuccess { result.value = it }.onFailure { error.value = it.message } } }, enabled = receipt.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Check status") }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
}
/**
 * Report title, report_state as the detail and citizen_status as the chip, each hidden by the card
 * when missing.
 */
@Composable private fun FoodWaterProfileResult(profile: JSONObject) = FoodWaterCard(profile.s("title"), profile.s("report_state"), profile.s("citizen_status"))
/**
 * Held to one line so a long state keeps the chip a single row high.
 */
@Composable private fun FoodWaterStateLabel(state: String) = Text(state, fontSize = 9.sp, maxLines = 1)
