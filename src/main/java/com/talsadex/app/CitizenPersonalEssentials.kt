/*
 * Shows a tabbed citizen screen for clothing, footwear and hygiene essentials, built on JSON
 * objects from CitizenPersonalEssentialsApi. The root composable holds the selected tab, the
 * latest summary object and the loading and error flags. It passes the summary to Home, Clothing
 * and Hygiene, which only read it. Verify, Report and Profile keep their own state and call the
 * API directly. Report and Home get a callback that reloads the summary, and Report and Profile
 * share one preferences file through its "receipt" key: Report writes it and Profile reads it as
 * its starting value.
 */
package com.talsadex.app

import android.content.Context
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Null arrays give an empty list; null entries become empty objects.
private fun JSONArray?.objects(): List<JSONObject> = buildList {
    // Inside buildList a plain this is the list builder, so the labelled this@objects is needed to
    // reach the array; a null receiver returns at once and leaves the list empty.
    val array = this@objects ?: return@buildList
    // optJSONObject also gives null for entries that are not objects, so the result always has one
    // element per array slot; for example [{"a":1}, 5] becomes two objects, the second one empty.
    for (i in 0 until array.length()) add(array.optJSONObject(i) ?: JSONObject())
}

// Blank or missing values are shown as an em dash.
private fun JSONObject.s(k: String): String = optString(k).ifBlank { "—" }

@Composable
fun CitizenPersonalEssentialsScreen(onAction: (String) -> Unit) {
    // The context is needed only to open the preferences file below.
    val context = LocalContext.current
    // Wrapped in remember so the preferences lookup runs once per composition rather than on every
    // recomposition; the same instance is handed to Report and Profile.
    val preferences = remember { context.getSharedPreferences("talsadex_personalessentials", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // These labels are also the keys matched by the when block below, so a label cannot be renamed
    // in one place only.
    val tabs = listOf("Home", "Clothing", "Hygiene", "Verify", "Report", "Profile")
    // Held with remember, so the tab survives recomposition but goes back to Home whenever this
    // composable leaves and re-enters composition.
    var tab by remember { mutableStateOf("Home") }
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reloads the summary on the screen's coroutine scope. Success replaces root. Failure keeps
    // the previous root and only sets the error text. loading is cleared after either outcome.
    fun refresh() {
        scope.launch {
            loading = true; error = null
            runCatching { CitizenPersonalEssentialsApi.summary() }.onSuccess { root = it }.onFailure { error = it.message }
            loading = false
        }
    }
    // The Unit key runs this once, when the screen first enters composition, to load the first
    // summary.
    LaunchedEffect(Unit) { refresh() }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Personal Essentials", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Clothing · footwear · hygiene · sanitary essentials", fontSize = 11.sp, color = Color(0xFF667085))
        }
        // The tab row scrolls sideways because six buttons may not fit the width; the selected tab
        // is drawn as a filled Button and the others as outlined ones.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) { tabs.forEach { t -> if (t == tab) Button(onClick = { tab = t }) { Text(t, fontSize = 11.sp) } else OutlinedButton(onClick = { tab = t }) { Text(t, fontSize = 11.sp) } } }
        // The error line sits above the content, so a failed refresh still leaves the older data
        // visible under the message.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.fillMaxWidth().padding(12.dp), fontSize = 12.sp) }
        // The progress bar replaces the content only before any summary has arrived. Later
        // refreshes keep the old data on screen while loading is true.
        if (loading && root == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else {
            // After a failed first load root stays null, so the tabs get an empty object and show
            // their empty-state texts.
            val data = root ?: JSONObject()
            when (tab) {
                "Home" -> PersonalEssentialsHome(data) { refresh() }
                "Clothing" -> PersonalEssentialsClothing(data) { tab = "Verify" }
                "Hygiene" -> PersonalEssentialsHygiene(data)
                "Verify" -> PersonalEssentialsVerify()
                "Report" -> PersonalEssentialsReport(preferences) { refresh() }
                "Profile" -> PersonalEssentialsProfile(preferences)
            }
        }
    }
}

@Composable
private fun PersonalEssentialsHome(data: JSONObject, refresh: () -> Unit) {
    // If "counts" is missing, optInt returns 0 for both metrics.
    val counts = data.optJSONObject("counts") ?: JSONObject()
    val alerts = data.optJSONArray("alerts").objects()
    val recalls = data.optJSONArray("recalls").objects()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both metrics get weight 1f, so they split the row width evenly.
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PersonalEssentialsMetric("Active products", counts.optInt("activeProducts"), Modifier.weight(1f)); PersonalEssentialsMetric("Open recalls", counts.optInt("openRecalls"), Modifier.weight(1f)) } }
        item { OutlinedButton(onClick = refresh) { Text("Refresh") } }
        // Each alert card shows the message and sent_at on two lines under the title, with
        // entity_name as the chip.
        if (alerts.isEmpty()) item { PersonalEssentialsEmpty("Your recalls and safety alerts will appear here.") } else items(alerts.size) { val row = alerts[it]; PersonalEssentialsCard(row.s("title"), row.s("message") + "\n" + row.s("sent_at"), row.s("entity_name")) }
        item { Text("Current recalls", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // Underscores in the reason become spaces, so "DEFECTIVE_CLOTHING" is shown as "DEFECTIVE
        // CLOTHING"; a missing reason stays a dash.
        if (recalls.isEmpty()) item { PersonalEssentialsEmpty("No open recalls right now.") } else items(recalls.size) { val row = recalls[it]; PersonalEssentialsCard(row.s("title"), "${row.s("case_number")} · ${row.s("reason").replace('_', ' ')}\n${row.s("description")}", row.s("product_name")) }
    }
}

@Composable
private fun PersonalEssentialsClothing(data: JSONObject, verify: () -> Unit) {
    // The recall list here is the same unfiltered summary list that Home shows.
    val recalls = data.optJSONArray("recalls").objects(); val supply = data.optJSONArray("supply").objects()
    // The class is read through s(), so a missing class becomes a dash and fails this test. That
    // row then appears on the Hygiene tab, whose filter is the exact complement, so every supply
    // row lands on exactly one of the two tabs.
    val clothing = supply.filter { it.s("essential_class") in listOf("CLOTHING", "FOOTWEAR", "TEXTILE") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The Verify button does no search itself; its callback makes the root switch the tab to
        // Verify.
        item { Row(verticalAlignment = Alignment.CenterVertically) { Text("Clothing and sanitary essentials", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Button(verify, shape = androidx.compose.foundation.shape.RoundedCornerShape(22.dp)) { Text("Verify") } } }
        item { Text("Supply chain records", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        // The title uses display_name and falls back to generic_name, then to a dash; availability
        // is shown as the chip.
        if (clothing.isEmpty()) item { PersonalEssentialsEmpty("No clothing, footwear, or hygiene products are linked to this account yet. Use Verify to check a product or lot.") } else items(clothing.size) { val row = clothing[it]; PersonalEssentialsCard(row.optString("display_name").ifBlank { row.s("generic_name") }, "${row.s("pcc_code")} · ${row.s("essential_class")} · ${row.s("manufacturer")}", row.s("availability")) }
        item { Text("Recall-relevant items", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        if (recalls.isEmpty()) item { PersonalEssentialsEmpty("No related clothing or hygiene recalls.") } else items(recalls.size) { val row = recalls[it]; PersonalEssentialsCard(row.s("title"), "${row.s("case_number")} · ${row.s("reason").replace('_', ' ')}\n${row.s("description")}", row.s("product_name")) }
    }
}

@Composable private fun PersonalEssentialsHygiene(data: JSONObject) {
    // Uses the same three-class list as Clothing, but with !in, so unclassified rows are shown
    // here.
    val items = data.optJSONArray("supply").objects().filter { it.s("essential_class") !in listOf("CLOTHING", "FOOTWEAR", "TEXTILE") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Hygiene and essential supply", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        if (items.isEmpty()) item { PersonalEssentialsEmpty("Manufacturer, distributor, and receipt records will appear here when hygiene products are registered.") } else items(items.size) { val row = items[it]; PersonalEssentialsCard(row.optString("display_name").ifBlank { row.s("generic_name") }, "${row.s("pcc_code")} · ${row.s("essential_class")} · ${row.s("manufacturer")}", row.s("availability")) }
    }
}

@Composable private fun PersonalEssentialsVerify() {
    // All of this state is local, so the query and the last result are lost when the user switches
    // to another tab.
    val scope = rememberCoroutineScope(); var query by remember { mutableStateOf("") }; var result by remember { mutableStateOf<JSONObject?>(null) }; var status by remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Product verification", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("Enter a product ID, QR/barcode value, batch number, or entity name.", color = Color(0xFF667085), fontSize = 12.sp) }
        // "Searching…" is shown until the call ends. Success stores the result and clears the
        // status. Failure keeps the previous result and shows the error message. The query is sent
        // exactly as typed, and the button stays disabled while the query is blank.
        item { OutlinedTextField(query, { query = it }, label = { Text("Search") }, modifier = Modifier.fillMaxWidth(), singleLine = true); Button({ scope.launch { status = "Searching…"; runCatching { CitizenPersonalEssentialsApi.verify(query) }.onSuccess { result = it; status = null }.onFailure { status = it.message } } }, modifier = Modifier.fillMaxWidth(), enabled = query.isNotBlank()) { Text("Verify product") }; status?.let { Text(it, color = Color(0xFF667085), fontSize = 11.sp) } }
        val value = result
        // Sections are shown in a fixed order: products, lots, entities. Empty ones are skipped,
        // and each header is the key with its first letter uppercased, such as "Lots". The title
        // falls back from display_name to general_name to entityName. The detail joins only the
        // non-blank parts, so pcc_code "X1" with a blank class and batch "B7" gives "X1 · B7". If
        // every part is blank the text is empty and the card hides it.
        if (value != null) listOf("products", "lots", "entities").forEach { section -> val rows = value.optJSONArray(section).objects(); if (rows.isNotEmpty()) { item { Text(section.replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.Bold) }; items(rows.size) { val row = rows[it]; PersonalEssentialsCard(row.optString("display_name").ifBlank { row.optString("general_name").ifBlank { row.s("entityName") } }, listOf(row.optString("pcc_code"), row.optString("essential_class"), row.optString("batch")).filter { it.isNotBlank() }.joinToString(" · "), listOf(row.optString("seller_hint"), row.optString("availability")).filter { it.isNotBlank() }.joinToString(" · ")) } } }
        // Missing arrays count as zero, so the empty message appears when the three sections hold
        // no rows between them.
        if (value != null && listOf(value.optJSONArray("products"), value.optJSONArray("lots"), value.optJSONArray("entities")).sumOf { it?.length() ?: 0 } == 0) item { PersonalEssentialsEmpty("No clothing, footwear, or hygiene product found for that search. Try the batch number listed on packaging or consult your pharmacist if urgent.") }
    }
}

@Composable private fun PersonalEssentialsReport(preferences: android.content.SharedPreferences, refresh: () -> Unit) {
    // UNSAFE_PRODUCT is the preselected reason, so a report always carries one of the listed
    // values.
    val scope = rememberCoroutineScope(); var reason by remember { mutableStateOf("UNSAFE_PRODUCT") }; var desc by remember { mutableStateOf("") }; var product by remember { mutableStateOf("") }; var receipt by remember { mutableStateOf("") }; var msg by remember { mutableStateOf<String?>(null) }
    // These codes are sent unchanged; the radio labels only swap underscores for spaces.
    val reasons = listOf("UNSAFE_PRODUCT", "MISLABELING", "DEFECTIVE_CLOTHING", "FOOTWEAR_SAFETY", "CHEMICAL_EXPOSURE", "ALLERGY", "HYGIENE_PRODUCT", "SHORTAGE", "ILLEGAL_OPERATION")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { item { Text("Report an issue", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("Serious allergy, burn, choking, contamination, toxic exposure, counterfeit/stolen product, or safety hazard: call 112, the Immediate Emergency Response Unit, or Poison Information first.", color = Color(0xFF667085), fontSize = 11.sp) } ; item {
        Text("Issue area", fontWeight = FontWeight.SemiBold)
        reasons.forEach { Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = reason == it, onClick = { reason = it }); Text(it.replace('_', ' '), modifier = Modifier.weight(1f)) } }
        OutlinedTextField(desc, { desc = it }, label = { Text("Describe clearly and accurately (required)") }, modifier = Modifier.fillMaxWidth(), minLines = 4)
        OutlinedTextField(product, { product = it }, label = { Text("Product or entity") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(receipt, { receipt = it }, label = { Text("Receipt or product ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // The body sends reason, description, product_name and receipt_number. Any success saves
        // the receipt field to preferences, even when it is blank, and Profile then starts from
        // that value. With the emergency flag set, the server message is shown in the error
        // colour, the description is kept and no refresh runs. Otherwise the description is
        // cleared, which disables the button again until ten characters are typed, and the summary
        // is reloaded. The length check also counts spaces.
        Button({ scope.launch { msg = "Submitting…"; runCatching { CitizenPersonalEssentialsApi.report(JSONObject().put("reason", reason).put("description", desc).put("product_name", product).put("receipt_number", receipt)) }.onSuccess { response -> preferences.edit().putString("receipt", receipt).apply(); if (response.optBoolean("emergency")) msg = "Emergency safeguard: ${response.optString("message")}" else { msg = "Report submitted. ${response.optString("caseNumber").ifBlank { "" }}"; desc = ""; refresh() } }.onFailure { msg = it.message } } }, enabled = desc.length >= 10, modifier = Modifier.fillMaxWidth()) { Text("Submit report") }; msg?.let { Text(it, color = if (it.startsWith("Emergency")) MaterialTheme.colorScheme.error else Color(0xFF13515E), fontSize = 12.sp) }
    } }
}

@Composable private fun PersonalEssentialsProfile(pref: android.content.SharedPreferences) {
    // The stored receipt is read only when this tab enters composition, so a value saved on the
    // Report tab appears after switching back here.
    val scope = rememberCoroutineScope(); var receipt by remember { mutableStateOf(pref.getString("receipt", "") ?: "") }; var result by remember { mutableStateOf<JSONObject?>(null) }; var msg by remember { mutableStateOf<String?>(null) }
    // The success message takes its count from "linked"; a missing field reads as 0, giving
    // "Linked 0 essential profile record(s).". A failure keeps any earlier result on screen.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { item { Text("Essential profile", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("Link registered clothing, sanitary, and hygiene purchases to recall notices. Save a receipt or product ID from your shop.", fontSize = 12.sp, color = Color(0xFF667085)); OutlinedTextField(receipt, { receipt = it }, label = { Text("Receipt, shop invoice, or product ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true); Button({ scope.launch { msg = "Linking…"; runCatching { CitizenPersonalEssentialsApi.link(receipt) }.onSuccess { result = it; msg = "Linked ${it.optInt("linked")} essential profile record(s)." }.onFailure { msg = it.message } } }, enabled = receipt.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Link purchase") }; msg?.let { Text(it, fontSize = 12.sp, color = Color(0xFF13515E)) } }
        // The metric, heading and matching recall cards all sit in one lazy item, so every match
        // is composed at once. Without matches, a placeholder text is shown instead.
        val value = result; if (value != null) item { val matches = value.optJSONArray("recallMatches").objects(); PersonalEssentialsMetric("Linked products", value.optInt("linked"), Modifier.fillMaxWidth()); if (matches.isNotEmpty()) { Text("Matching recalls", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold); matches.forEach { row -> PersonalEssentialsCard(row.s("title"), "${row.s("case_number")} · ${row.s("reason").replace('_', ' ')}\n${row.s("description")}", row.s("product_name")) } } else PersonalEssentialsEmpty("No current recall matches for linked records.") }
    }
}

/**
 * Draws the number large, with the label in small grey text beneath it; the caller's modifier sets
 * the width, as with the weights on Home.
 */
@Composable private fun PersonalEssentialsMetric(label: String, value: Int, modifier: Modifier = Modifier) = Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) { Column(Modifier.padding(12.dp)) { Text(value.toString(), fontSize = 22.sp, fontWeight = FontWeight.Bold); Text(label, fontSize = 9.sp, color = Color(0xFF667085)) } }
/**
 * Both the detail text and the chip are hidden when they are blank or exactly the dash that s()
 * returns for missing values. The chip has an empty click handler, so it only displays the state.
 */
@Composable private fun PersonalEssentialsCard(title: String, detail: String, state: String) = Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, tonalElevation = 1.dp) { Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp); if (detail.isNotBlank() && detail != "—") Text(detail, color = Color(0xFF667085), fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp)) }; if (state.isNotBlank() && state != "—") AssistChip(onClick = {}, label = { Text(state, fontSize = 9.sp, maxLines = 1) }) } }
/**
 * Shared placeholder used by every tab when a list or result has nothing to show.
 */
@Composable private fun PersonalEssentialsEmpty(text: String) = Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFF7F8FA)) { Text(text, Modifier.padding(16.dp), color = Color(0xFF667085), fontSize = 11.sp) }
