/*
 * Shows a Compose screen for listing, adding, editing and removing declared income sources, all
 * driven by JSON from CitizenIncomeFormApi. load fetches the "income_form" data (categories with
 * their variants and fields, recorded entries, monthly totals) into one state object, and every
 * list the screen shows is rebuilt from it on each recomposition. The current category decides the
 * view: an empty category shows the list and the add buttons, and a set one shows the form. reset
 * fills the form from a tapped entry or category. Saving or deleting sends a JSON body, reloads,
 * and returns to the list. When demo data is supplied it replaces the fetch, and saving is
 * refused.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * File-private palette shared by the screen and IncomeSelection, so both use the same text, border
 * and accent colours.
 */
private val incomeInk = Color(0xFF172237)
private val incomeGray = Color(0xFF677388)
private val incomeBorder = Color(0xFFE0E5ED)
private val incomeBlue = Color(0xFF264E88)

/**
 * Turns a JSONArray into its object elements, returning an empty list for a null array and
 * skipping any element that is not a JSON object, so callers can iterate server data without null
 * checks.
 */
private fun incomeObjects(array: JSONArray?): List<JSONObject> {
    if (array == null) return emptyList()
    val out = mutableListOf<JSONObject>()
    for (i in 0 until array.length()) array.optJSONObject(i)?.let(out::add)
    return out
}

/**
 * A non-null demoData switches the screen to demo mode: no fetch, a DEMO banner, and saving
 * refused. initialCategory and initialVariant prefill the selection. A demoRecordIndex of 0 or
 * more opens that demo entry for editing. onAction and onClose are only handed on to
 * CitizenEmploymentRecordsScreen.
 */
@Composable
fun CitizenSourceOfIncomeScreen(
    onAction: (String) -> Unit,
    demoData: JSONObject? = null,
    initialCategory: String = "",
    initialVariant: String = "",
    demoRecordIndex: Int = -1,
    onClose: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Kept as a plain MutableState rather than a delegated var, so it is read and written through
    // .value; null means nothing has loaded yet.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(initialCategory) }
    var variant by remember { mutableStateOf(initialVariant) }
    var recordId by remember { mutableStateOf("") }
    // Holds the values of the variant-specific detail fields, keyed by each field's "key". It is
    // always replaced with a new map, never mutated, so Compose sees every edit.
    var fields by remember { mutableStateOf(mapOf<String, String>()) }
    var monthly by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf("PHP") }
    var frequency by remember { mutableStateOf("MONTHLY") }
    var primary by remember { mutableStateOf(false) }
    var showRecords by remember { mutableStateOf(false) }
    // Equals recordId only while the remove confirmation is showing; an empty string hides it.
    var deleteRecordId by remember { mutableStateOf("") }

    // Sets loading for the whole request. On failure the earlier data is kept and only the message
    // is shown, so a failed first load leaves data null and the Retry button appears.
    fun load() {
        scope.launch {
            loading = true
            runCatching { CitizenIncomeFormApi.call("income_form").getJSONObject("data") }
                .onSuccess { data.value = it; error = "" }
                .onFailure { error = it.message.orEmpty() }
            loading = false
        }
    }
    // Loads all form state from an entry, or sets up a blank form for a new record when entry is
    // null. Every exit from the form goes through reset("", ""), which also clears the error.
    fun reset(nextCategory: String, nextVariant: String, entry: JSONObject? = null) {
        category = nextCategory
        variant = nextVariant
        recordId = entry?.optString("income_id").orEmpty()
        val details = entry?.optJSONObject("details")
        // Copies each details key into the map as a string; a record with no details object starts
        // with no field values.
        fields = if (details == null) emptyMap() else details.keys().asSequence().associateWith { details.optString(it) }
        // A literal "null" text in the amount is treated as empty, so the amount box does not show
        // the word null.
        monthly = entry?.optString("amount").orEmpty().takeUnless { it == "null" }.orEmpty()
        // PHP is used only when there is no entry; an entry without a currency gives an empty
        // string here, and save then sends PHP through ifBlank.
        currency = entry?.optString("currency") ?: "PHP"
        // A stored frequency of NONE, which is used for records without an amount, is shown as
        // MONTHLY so the selector starts on a real choice.
        frequency = entry?.optString("frequency")?.takeUnless { it == "NONE" } ?: "MONTHLY"
        // For a new record, the primary box starts checked only if nothing is recorded yet and the
        // category is not "none". For example, a first "employment" record starts as primary, and
        // a third one does not.
        primary = entry?.optBoolean("primary_source") ?: ((data.value?.optJSONArray("entries")?.length() ?: 0) == 0 && nextCategory != "none")
        deleteRecordId = ""
        error = ""
    }
    // Leaves the form without touching the current message
    fun clear() {
        // Setting category to empty is what sends the view back to the list, the same way
        // reset("", "") does.
        category = ""
        variant = ""
        recordId = ""
        fields = emptyMap()
        monthly = ""
        currency = "PHP"
        frequency = "MONTHLY"
        primary = false
        deleteRecordId = ""
    }
    // Keyed on Unit, so it runs once when the screen enters composition. The demo path fills data
    // directly and never calls load.
    LaunchedEffect(Unit) {
        if (demoData != null) {
            data.value = demoData
            loading = false
            // Opens the demo entry at the given index straight in the form; an out-of-range index
            // finds no object and leaves the list showing.
            if (demoRecordIndex >= 0) demoData.optJSONArray("entries")?.optJSONObject(demoRecordIndex)?.let { reset(it.optString("category"), it.optString("variant"), it) }
        } else load()
    }
    // All derived from data.value on each recomposition. With an empty or unknown category,
    // selectedCategory is null, which leaves variants empty and selectedVariant null.
    val categories = incomeObjects(data.value?.optJSONArray("categories"))
    val entries = incomeObjects(data.value?.optJSONArray("entries"))
    val selectedCategory = categories.firstOrNull { it.optString("id") == category }
    val variants = incomeObjects(selectedCategory?.optJSONArray("variants"))
    val selectedVariant = variants.firstOrNull { it.optString("id") == variant }

    // Height is capped at 675 dp and the content scrolls, so long variant forms stay inside their
    // container.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 675.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text("Source of Income", color = incomeInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Personal income records", color = incomeGray, fontSize = 12.sp)
            }
            // While a category is selected, this button goes back to the list without saving;
            // otherwise it switches between declared sources and employment records.
            if (category.isNotEmpty()) TextButton(onClick = { clear() }) { Text("‹ Back") }
            else TextButton(onClick = { showRecords = !showRecords }) { Text(if (showRecords) "Sources" else "Records") }
        }
        if (demoData != null) Text("DEMO · Illustrative records", color = incomeBlue, fontSize = 11.sp)
        if (error.isNotBlank()) Text(error, color = Color(0xFFAA3A33), fontSize = 12.sp)
        // The views are checked in order: spinner while loading, Retry if nothing has loaded,
        // employment records when toggled and no category is chosen, the source list when no
        // category is chosen, and the form otherwise.
        if (loading) Box(Modifier.fillMaxWidth().height(130.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else if (data.value == null) OutlinedButton(onClick = ::load, content = { Text("Retry") })
        else if (showRecords && category.isEmpty()) {
            Text("Employment & payroll records", color = incomeInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            CitizenEmploymentRecordsScreen(onAction, onClose)
        } else if (category.isEmpty()) {
            val monthlyByCurrency = data.value?.optJSONObject("monthlyByCurrency")
            if (entries.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("My sources", color = incomeInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("${entries.size} recorded", color = incomeGray, fontSize = 11.sp)
                }
                entries.forEach { entry ->
                    val cat = categories.firstOrNull { it.optString("id") == entry.optString("category") }
                    val details = entry.optJSONObject("details")
                    // The title is the first non-blank detail among these keys, in this order,
                    // falling back to the variant id. For example, details {"employer":"",
                    // "business_name":"Shop"} give "Shop".
                    val title = listOf("employer", "business_name", "asset_name", "institution", "provider_name", "income_type", "status")
                        .firstNotNullOfOrNull { key -> details?.optString(key)?.takeIf(String::isNotBlank) } ?: entry.optString("variant")
                    Surface(shape = RoundedCornerShape(13.dp), color = Color.White, border = BorderStroke(1.dp, incomeBorder), modifier = Modifier.fillMaxWidth().clickable { reset(entry.optString("category"), entry.optString("variant"), entry) }) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(title, color = incomeInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                if (entry.optBoolean("primary_source")) Text("Primary", color = incomeBlue, fontSize = 10.sp)
                                Text(" ›", color = incomeGray, fontSize = 20.sp)
                            }
                            // The verification state defaults to SELF_DECLARED and is shown in
                            // sentence case, so PENDING_REVIEW is shown as "Pending review".
                            Text("${cat?.optString("label").orEmpty()} · ${entry.optString("verification_state", "SELF_DECLARED").replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }}", color = incomeGray, fontSize = 11.sp)
                            // Records in the "none" category carry no amount, so no amount line is
                            // shown for them.
                            if (entry.optString("category") != "none") Text("${entry.optString("currency")} ${entry.optString("amount")} / ${entry.optString("frequency").lowercase().replace('_', ' ')}", color = incomeInk, fontSize = 12.sp)
                        }
                    }
                }
                // Totals come from the server per currency and are only formatted here: US locale,
                // grouping and two decimals, so 12345.5 is shown as "12,345.50".
                if (monthlyByCurrency != null && monthlyByCurrency.length() > 0) {
                    Text("Monthly equivalent (declared)", color = incomeInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    val keys = monthlyByCurrency.keys()
                    while (keys.hasNext()) { keys.next().let { code ->
                        val value = String.format(Locale.US, "%,.2f", monthlyByCurrency.optDouble(code))
                        Text("$code $value", color = incomeInk, fontSize = 13.sp)
                    } }
                }
                // The server gives this count; any value above zero adds the note that one-time
                // and irregular receipts are left out of the totals.
                if ((data.value?.optInt("notMonthlyComparable") ?: 0) > 0) Text("One-time and irregular receipts are not included in monthly totals.", color = incomeGray, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
            }
            Text("Add income source", color = incomeInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            categories.forEach { item ->
                Surface(shape = RoundedCornerShape(13.dp), color = Color.White, border = BorderStroke(1.dp, incomeBorder), modifier = Modifier.fillMaxWidth().clickable {
                    // A category with exactly one variant gets that variant selected at once. The
                    // variant buttons appear only when there are two or more, so a single variant
                    // could not otherwise be picked.
                    val singleVariant = incomeObjects(item.optJSONArray("variants")).takeIf { it.size == 1 }?.first()?.optString("id").orEmpty()
                    reset(item.optString("id"), singleVariant)
                }) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.optString("label"), color = incomeInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text("+", color = incomeBlue, fontSize = 18.sp)
                    }
                }
            }
            Text("Declared records are private and not automatically verified. Verified employment and payroll stay in Records.", color = incomeGray, fontSize = 11.sp)
        } else {
            Text(selectedCategory?.optString("label").orEmpty(), color = incomeInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (variants.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                variants.forEach { item ->
                    val id = item.optString("id")
                    // Changing variant drops the typed field values and amount, so values from one
                    // variant's fields are not carried into another's.
                    OutlinedButton(onClick = { variant = id; fields = emptyMap(); monthly = "" }, modifier = Modifier.weight(1f), colors = ButtonDefaults.outlinedButtonColors(containerColor = if (variant == id) Color(0xFFEAF0F8) else Color.White)) {
                        Text(item.optString("label"), fontSize = 12.sp)
                    }
                }
            }
            if (selectedVariant != null) {
                incomeObjects(selectedVariant.optJSONArray("fields")).forEach { field ->
                    val key = field.optString("key")
                    // The asterisk only marks the label. On save, the only checks made here are on
                    // the amount and, for the daily variant, on days per month.
                    val label = field.optString("label") + if (field.optBoolean("required")) " *" else ""
                    val value = fields[key].orEmpty()
                    if (field.optString("type") == "select") {
                        // Choices are read as strings; a select field with no choices array gets
                        // an empty menu.
                        val choices = field.optJSONArray("choices")?.let { list -> (0 until list.length()).map { list.optString(it) } }.orEmpty()
                        IncomeSelection(label, choices, value) { fields = fields + (key to it) }
                    } else OutlinedTextField(value, { fields = fields + (key to it) }, label = { Text(label, fontSize = 12.sp) }, keyboardOptions = KeyboardOptions(keyboardType = if (field.optString("type") == "number") KeyboardType.Decimal else KeyboardType.Text), singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                }
                if (category != "none") {
                    Spacer(Modifier.height(4.dp))
                    // The amount label follows the variant id; any variant not listed here gets
                    // the generic label.
                    val amountLabel = when (variant) {
                        "business" -> "Net income after expenses *"
                        "rental" -> "Rent received (your share) *"
                        "investment" -> "Realized investment income *"
                        else -> "Income received *"
                    }
                    OutlinedTextField(monthly, { monthly = it }, label = { Text(amountLabel) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                    // Input is uppercased and cut to three characters, so typing "usd1" keeps
                    // "USD".
                    OutlinedTextField(currency, { currency = it.uppercase().take(3) }, label = { Text("Currency") }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                    IncomeSelection("Payment / income frequency", listOf("DAILY", "WEEKLY", "BIWEEKLY", "SEMIMONTHLY", "MONTHLY", "QUARTERLY", "ANNUAL", "IRREGULAR", "ONE_TIME"), frequency) { frequency = it }
                    // The days field is shown for a DAILY frequency and for the "daily" variant,
                    // which the check on save requires.
                    if (frequency == "DAILY" || variant == "daily") OutlinedTextField(fields["days_per_month"].orEmpty(), { fields = fields + ("days_per_month" to it) }, label = { Text("Days per month") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                    // Shown only outside the "none" category; save also sends false for "none"
                    // whatever this box holds.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Checkbox(primary, { primary = it }); Text("Primary income source", color = incomeInk, fontSize = 13.sp) }
                }
                Button(onClick = {
                    if (demoData != null) error = "Demo preview only" else scope.launch {
                        submitting = true
                        error = ""
                        runCatching {
                            // Trimmed copy of the field values; the on-screen values stay
                            // untrimmed.
                            val values = fields.mapValues { it.value.trim() }.toMutableMap()
                            if (category != "none") {
                                // error() throws an IllegalStateException that the surrounding
                                // runCatching catches, so its message shows in the error text and
                                // nothing is sent.
                                if (monthly.isBlank()) error("Income amount is required")
                                // Only the "daily" variant checks days per month. A blank,
                                // non-numeric or zero value becomes 0.0 and is rejected, and the
                                // amount is copied into details as monthly_amount. With a DAILY
                                // frequency on another variant, the days value is sent unchecked.
                                if (variant == "daily") {
                                    val days = values["days_per_month"]?.toDoubleOrNull() ?: 0.0
                                    if (days <= 0) error("Days per month are required")
                                    values["monthly_amount"] = monthly.trim()
                                    values["monthly_equivalent_source"] = "employee_computed"
                                }
                            }
                            // Amount, currency and frequency are sent only outside the "none"
                            // category. The details object holds the trimmed field values, plus
                            // any daily extras.
                            val body = JSONObject().apply {
                                // An empty income_id is sent for a new record; a loaded record
                                // sends its own id.
                                put("income_id", recordId)
                                put("category", category)
                                put("variant", variant)
                                // The cast makes the JSONObject(Map) constructor take the values
                                // map.
                                put("details", JSONObject(values as Map<*, *>))
                                if (category != "none") {
                                    put("amount", monthly.trim())
                                    put("currency", currency.ifBlank { "PHP" })
                                    put("frequency", frequency)
                                }
                                put("primary_source", category != "none" && primary)
                            }
                            // Runs only if the call did not throw. load starts its own coroutine
                            // and is not awaited, so the list refreshes after the form has already
                            // been reset.
                            CitizenIncomeFormApi.call("income_save", body).also { load() }
                        }
                            .onSuccess { reset("", "") }
                            .onFailure { error = it.message.orEmpty() }
                        // Cleared after success or failure alike, so the button becomes usable
                        // again either way.
                        submitting = false
                    }
                }, enabled = !submitting, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = incomeBlue), content = { Text(if (submitting) "Saving…" else if (recordId.isBlank()) "Save record" else "Save changes") })
                // Removal takes two taps: "Remove entry" sets deleteRecordId to this record, which
                // shows the prompt; "No" clears it. On success the list is reloaded and the form
                // reset; reset also clears any pending prompt when another record is opened.
                if (recordId.isNotBlank()) if (deleteRecordId == recordId) Row(verticalAlignment = Alignment.CenterVertically) { Text("Remove this entry?", color = incomeInk, fontSize = 12.sp, modifier = Modifier.weight(1f)); TextButton(onClick = { deleteRecordId = "" }, content = { Text("No") }); TextButton(onClick = {
                    scope.launch { submitting = true; runCatching { CitizenIncomeFormApi.call("income_delete", JSONObject().put("income_id", recordId)); load() }.onSuccess { reset("", "") }.onFailure { error = it.message.orEmpty() }; submitting = false }
                }, enabled = !submitting, content = { Text("Yes, remove") }) } else TextButton(onClick = { deleteRecordId = recordId }, modifier = Modifier.fillMaxWidth(), content = { Text("Remove entry", color = Color(0xFFB91C1C)) })
            } else Text("Choose a source type", color = incomeGray, fontSize = 12.sp)
        }
    }
}

/**
 * Dropdown used for select fields and the frequency picker. It shows the selected id with
 * underscores as spaces, or "Select" when blank, and passes the raw option id to onSelect.
 */
@Composable
private fun IncomeSelection(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Open state is local to each selector, so several selectors on the form open and close
    // independently.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = incomeGray, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 5.dp))
        Surface(shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, incomeBorder), modifier = Modifier.fillMaxWidth().clickable { open = true }) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(selected.replace('_', ' ').ifBlank { "Select" }, color = if (selected.isBlank()) incomeGray else incomeInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("⌄", color = incomeGray, fontSize = 14.sp)
            }
            // The menu is placed inside the Surface so it opens from the field. Dismissing it or
            // picking an item closes it.
            DropdownMenu(open, { open = false }) { options.forEach { item -> DropdownMenuItem(text = { Text(item.replace('_', ' '), fontSize = 13.sp) }, onClick = { onSelect(item); open = false }) } }
        }
    }
}
