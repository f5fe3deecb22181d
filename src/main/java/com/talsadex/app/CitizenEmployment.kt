/*
 * Shows a citizen's employment and income records as four tabs over one workspace from
 * CitizenEmploymentApi, plus a dialog for one month's payslips. CitizenEmploymentRecordsScreen
 * holds all the state. It loads the workspace once on entry and hands each tab its slice as lists
 * of JSONObject. It fetches a month's payslip only when that month's button is pressed. The screen
 * keeps loading, error and the open payslip in Compose state, so a failed payslip fetch writes the
 * same error field the workspace load uses. The helpers at the end turn raw JSON codes, month
 * strings, tenure counts and amounts into display text.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** Action tokens this area hands to onAction for the root to interpret. */
object CitizenEmploymentAction {
    /** The employment service needs the current case id in continuity before it answers. */
    const val CASE_ID_REQUIRED = "employment_case_id_required"
}

// The records view's two colours, matching the income declarations beside it.
private object TaxPalette {
    /**
     * Used for card titles on the records and payslip views.
     */
    val Ink = Color(0xFF172237)
    /**
     * Fill for the REFRESH chip and the per-month Payslip buttons.
     */
    val Accent = Color(0xFF264E88)
}

/**
 * Adds no state or layout of its own.
 */
@Composable
fun CitizenEmploymentScreen(onAction: (String) -> Unit) {
    // Passes onAction through unchanged.
    CitizenSourceOfIncomeScreen(onAction)
}

@Composable
fun CitizenEmploymentRecordsScreen(
    onAction: (String) -> Unit,
    onRetry: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // Null until the first successful load; a later failed load keeps the previous workspace here.
    val ws = remember { mutableStateOf<CitizenIncomeWorkspace?>(null) }
    // Starts true so the spinner shows before the first fetch begins.
    val loading = remember { mutableStateOf(true) }
    // Blank means no error. Any non-blank text replaces the tab content with the error panel.
    val error = remember { mutableStateOf("") }
    // Index into the four tab labels; the when below maps 0 to 3 to tabs in the same order.
    val tab = remember { mutableIntStateOf(0) }
    // Non-null while the payslip dialog is open; dismissing the dialog sets it back to null.
    val payslip = remember { mutableStateOf<JSONObject?>(null) }
    // True while a payslip fetch runs; it disables every month's Payslip button so only one fetch
    // runs at a time.
    val opening = remember { mutableStateOf(false) }

    // Fetches the workspace on the screen's scope and updates loading / data / error.
    fun reload() {
        // Runs on the remembered scope, so the fetch is cancelled when the screen leaves
        // composition.
        scope.launch {
            // Set again on every retry, so the error panel gives way to the spinner until the call
            // settles.
            loading.value = true
            // The error is cleared only on success. On failure the message, or an empty string if
            // there is none, is stored and ws is kept.
            runCatching { CitizenEmploymentApi.workspace() }
                .onSuccess { ws.value = it; error.value = "" }
                .onFailure { error.value = it.message ?: "" }
            // Reached after either outcome, so the spinner never stays up once the call returns or
            // throws.
            loading.value = false
        }
    }

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxWidth()) {
        ScrollableTabRow(tab.intValue, containerColor = Color.White, edgePadding = 0.dp, tabs = {
            listOf("Employment income", "Payslips", "Employment history", "Other income").forEachIndexed { i, s ->
                Tab(tab.intValue == i, { tab.intValue = i }, text = { Text(s, fontSize = 10.sp) })
            }
        })

        // The banner appears only when the workspace continuity carries a non-blank caseId. It
        // shows whatever the loading or error state.
        ws.value?.continuity?.optString("caseId")?.takeIf { it.isNotBlank() }?.let {
            Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp), color = Color(0xFFFFF6E8)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text("Case ID required", color = Color(0xFF92400E), fontWeight = FontWeight.Bold); Text("Employment and Income uses the current case ID in continuity.", color = Color(0xFFB45309), fontSize = 11.sp) }
                    // REFRESH calls the caller's onRetry, not the local reload, so refetching is
                    // left to the parent.
                    Text("REFRESH", Modifier.clip(RoundedCornerShape(10.dp)).background(TaxPalette.Accent).clickable(onClick = onRetry).padding(horizontal = 11.dp, vertical = 8.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Loading wins over error, and error wins over data. While error is non-blank, a loaded
        // workspace stays hidden until Try again succeeds.
        if (loading.value) {
            Box(Modifier.fillMaxWidth().height(220.dp), Alignment.Center) { CircularProgressIndicator() }
        } else if (error.value.isNotBlank()) {
            Column(Modifier.padding(vertical = 20.dp)) {
                Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Reload clears the error only if the fetch succeeds; the error panel also covers
                // payslip failures.
                OutlinedButton({ reload() }) { Text("Try again") }
            }
        } else if (ws.value != null) {
            when (tab.intValue) {
                // The !! holds because this branch runs only after the null check above.
                0 -> EmploymentIncomeTab(ws.value!!.employment)
                // The lambda gets the raw month key from the grouped list and fetches that month's
                // payslips.
                1 -> PayslipMonthsTab(ws.value!!.payslipMonths, opening.value) { month ->
                    scope.launch {
                        opening.value = true
                        // Success opens the dialog at the bottom of this screen.
                        runCatching { CitizenEmploymentApi.payslip(month) }
                            .onSuccess { payslip.value = it }
                            .onFailure {
                                // A message containing "No payslip", in any case, becomes a
                                // readable line with the month label. Any other message is shown
                                // as given, or as blank if there is none, and then no error panel
                                // appears.
                                val msg = if (it.message?.contains("No payslip", true) == true)
                                    "No payslip was generated for ${monthLabel(month)}." else it.message ?: ""
                                error.value = msg
                                // The match is case-sensitive on "case ID". The mapped no-payslip
                                // text never contains it, so only a raw service message can
                                // trigger the action.
                                if (msg.contains("case ID")) onAction(CitizenEmploymentAction.CASE_ID_REQUIRED)
                            }
                        // Re-enables the buttons after success or failure alike.
                        opening.value = false
                    }
                }
                2 -> EmploymentHistoryTab(ws.value!!.history)
                else -> OtherIncomeTab(ws.value!!.otherIncome)
            }
        }
    }

    // Drawn outside the Column, so the dialog overlays whichever tab is active.
    payslip.value?.let { payload -> MonthlyPayslipDialog(payload, { payslip.value = null }) }
}

@Composable
private fun EmploymentIncomeTab(employment: List<JSONObject>) =
    LazyColumn(Modifier.fillMaxWidth().heightIn(min = 260.dp, max = 640.dp), contentPadding = PaddingValues(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty list gives one placeholder. The footnote item below is added in both cases.
        if (employment.isEmpty()) item { IncomeEmpty("No approved employment relationship was found.") }
        else items(employment, key = { it.optString("relationship_id") }) { source ->
            SourceIncomeCard(source.optString("designation", "Employment"), "${source.optString("organization_code")} · ${source.optString("employment_type")}", source.optBoolean("hr_verified", false)) {
                Column {
                    AutoField("Designation", source.optString("designation"))
                    AutoField("Office", source.optString("office_code"))
                    AutoField("Salary grade", source.optString("salary_grade"))
                    AutoField("Job level", jobLevelLabel(source.optString("job_level")))
                    // A missing tenure_months falls back to -1, which tenureText shows as a dash.
                    AutoField("Current tenure", tenureText(source.optInt("tenure_months", -1)))
                    AutoField("Employment validation", source.optString("employment_validation_status"))
                    // A missing currency shows as PHP and a missing amount as 0.00.
                    AutoField("Reported income", moneyText(source.optString("currency", "PHP"), source.optDouble("reported_income", 0.0)))
                }
            }
        }
        item { Text("Employment and validated income are system-provided for verification, citizen review, and prefilling.", color = Color(0xFF64748B), fontSize = 11.sp) }
    }

@Composable
private fun PayslipMonthsTab(months: List<JSONObject>, busy: Boolean, open: (String) -> Unit) {
    // remember(months) regroups only when a new list arrives. For yyyy-MM keys, sorting the
    // strings in descending order puts the newest month first. Rows without a month group under an
    // empty key, which sorts last.
    val grouped = remember(months) { months.groupBy { it.optString("month") }.toSortedMap(compareByDescending { it }) }
    LazyColumn(Modifier.fillMaxWidth().heightIn(min = 260.dp, max = 640.dp), contentPadding = PaddingValues(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no groups, only this notice and the trailing spacer are emitted.
        if (grouped.isEmpty()) item { Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF7E8)) { Text("Monthly payslips will appear only when SPARK has synced an active employment batch. No dummy payslip is shown.", Modifier.padding(16.dp), color = Color(0xFF64748B), fontSize = 12.sp) } }
        for ((month, entries) in grouped) {
            // Map keys are unique, so month works as the lazy key.
            item(key = month) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE7E0D0))) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(monthLabel(month), Modifier.weight(1f), color = TaxPalette.Ink, fontWeight = FontWeight.Bold)
                        }
                        // Shows how many rows share this month; one tap fetches all of them
                        // together.
                        Text("${entries.size} payslip document(s)", color = Color(0xFF64748B), fontSize = 11.sp)
                        Spacer(Modifier.height(10.dp))
                        // The enabled flag blocks taps while busy, so a second month cannot be
                        // opened mid-fetch.
                        Text("Payslip", Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(TaxPalette.Accent).clickable(enabled = !busy) { open(month) }.padding(vertical = 10.dp), textAlign = TextAlign.Center, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(10.dp)) }
    }
}

@Composable
private fun EmploymentHistoryTab(rows: List<JSONObject>) =
    LazyColumn(Modifier.fillMaxWidth().heightIn(min = 260.dp, max = 640.dp), contentPadding = PaddingValues(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // As in the other tabs, relationship_id must be distinct per row to serve as the lazy key.
        if (rows.isEmpty()) item { IncomeEmpty("No employment history row has been synced for this citizen.") }
        else items(rows, key = { it.optString("relationship_id") }) { row ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE7E0D0))) {
                Column(Modifier.padding(16.dp)) {
                    Text(row.optString("designation", "Position"), color = TaxPalette.Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(row.optString("position_id"), color = TaxPalette.Accent, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    AutoField("Organization", row.optString("organization_code"))
                    AutoField("Office", row.optString("office_code"))
                    // A blank end_date reads as "present"; for example, a start date with no end
                    // renders as "<start> to present".
                    AutoField("Period", listOf(row.optString("start_date"), row.optString("end_date").ifBlank { "present" }).joinToString(" to "))
                    // Here tenure comes from the months field, not tenure_months as on the income
                    // tab.
                    AutoField("Tenure", tenureText(row.optInt("months", -1)))
                    AutoField("Status", row.optString("status"))
                    AutoField("Salary grade", row.optString("salary_grade"))
                    AutoField("Job level", jobLevelLabel(row.optString("job_level")))
                }
            }
        }
    }

@Composable
private fun OtherIncomeTab(rows: List<JSONObject>) =
    LazyColumn(Modifier.fillMaxWidth().heightIn(min = 260.dp, max = 640.dp), contentPadding = PaddingValues(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (rows.isEmpty()) item { IncomeEmpty("No other income source has been validated for the current tax filing period.") }
        else items(rows, key = { it.optString("income_source_id") }) { source ->
            SourceIncomeCard(source.optString("income_type_label", prettyCode(source.optString("income_type_code"))), source.optString("source_name"), source.optBoolean("hr_verified", false)) {
                Column {
                    AutoField("Income type", source.optString("income_type_code"))
                    AutoField("Source", source.optString("source_name"))
                    // There is no fallback for a blank end here, so a missing period_end leaves
                    // the text ending in " to ".
                    AutoField("Period", listOf(source.optString("period_start"), source.optString("period_end")).joinToString(" to "))
                    AutoField("Tax-period bridge", source.optString("tax_period_bridge"))
                    AutoField("Validated by", source.optString("validated_by").ifBlank { "\u2014" })
                    AutoField("Validated amount", moneyText(source.optString("currency", "PHP"), source.optDouble("amount", 0.0)))
                }
            }
        }
        item { Text("Other income cards save only after validation or manual input according to the Figma save-state flow.", color = Color(0xFF64748B), fontSize = 11.sp) }
    }

@Composable
private fun SourceIncomeCard(title: String, subtitle: String, verified: Boolean, content: @Composable ColumnScope.() -> Unit) =
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE1E6EF))) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The subtitle line is dropped when blank, so cards without one do not get an
                // empty gap.
                Column(Modifier.weight(1f)) { Text(title.ifBlank { "Employment" }, color = Color(0xFF101828), fontSize = 16.sp, fontWeight = FontWeight.Bold); if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFF667085), fontSize = 12.sp) }
                // The badge is drawn only when the caller passes verified true; both callers read
                // hr_verified, defaulting to false.
                if (verified) Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFEDF7EE)) { Text("HR verified", Modifier.padding(horizontal = 10.dp, vertical = 7.dp), color = Color(0xFF047857), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }

@Composable
private fun AutoField(label: String, value: String) = Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
    Text(label, Modifier.width(112.dp), color = Color(0xFF667085), fontSize = 11.sp)
    // The fixed 112dp label column keeps values aligned across rows. Blank values show a dash.
    Text(value.ifBlank { "—" }, Modifier.weight(1f), color = Color(0xFF101828), fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun MonthlyPayslipDialog(payload: JSONObject, dismiss: () -> Unit) {
    // May be null when the payload has no payslips array; that case is handled below.
    val payslips = payload.optJSONArray("payslips")
    AlertDialog(dismiss, confirmButton = { TextButton(dismiss) { Text("Close") } }, title = { Text("Payslip · ${monthLabel(payload.optString("month"))}") }, text = {
        LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null or empty array gives a single message instead of cards.
            if (payslips != null && payslips.length() != 0) {
                for (i in 0 until payslips.length()) {
                    val p = payslips.getJSONObject(i)
                    // Appending the index keeps keys distinct even when relationshipId is missing
                    // or repeated across payslips.
                    item(key = p.optString("relationshipId") + i) {
                        val currency = p.optString("currency", "PHP")
                        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFCFBF8), border = BorderStroke(1.dp, Color(0xFFE7E0D0))) {
                            Column(Modifier.padding(12.dp)) {
                                Text(p.optString("organization_code", "Payslip") + " Payslip", color = TaxPalette.Ink, fontWeight = FontWeight.Bold)
                                // Blank name parts are filtered out before joining, so a missing
                                // middle name does not leave a double space.
                                AutoField("Employee", listOf(p.optString("employee_given_name"), p.optString("employee_middle_name"), p.optString("employee_family_name")).filter { it.isNotBlank() }.joinToString(" "))
                                AutoField("Position", "${p.optString("organization_code")} / ${p.optString("position_id")}")
                                AutoField("Payroll period", listOf(p.optString("payroll_period_start"), p.optString("payroll_period_end")).joinToString(" to "))
                                AutoField("Tax", moneyText(currency, p.optDouble("taxes", 0.0)))
                                AutoField("Allowances", moneyText(currency, p.optDouble("allowances", 0.0)))
                                AutoField("Deductions", moneyText(currency, p.optDouble("deductions", 0.0)))
                                Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFFE8F7EE)) {
                                    Column(Modifier.padding(12.dp)) {
                                        Text("Total earnings (base + allowances)", color = Color(0xFF047857), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        Text(moneyText(currency, p.optDouble("total_earnings", 0.0)), color = Color(0xFF065F46), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                                        // Shows the raw flag, which reads false when the field is
                                        // missing.
                                        Text("computed_total_compensation: ${p.optBoolean("computed_total_compensation")}", color = Color(0xFF047857), fontSize = 10.sp)
                                    }
                                }
                                // The note appears under every payslip except the last, so a
                                // payload with one payslip shows none.
                                if (i + 1 < payslips.length()) Surface(Modifier.fillMaxWidth().padding(vertical = 5.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFFFFFCF9)) {
                                    Text("The Figma view compares this with the next payslip. SPARK currently returns only this singular payload, so no fake previous payslip amount is fabricated.", Modifier.padding(12.dp), color = Color(0xFF64748B), fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            } else item { Text("No payslip record returned.", color = Color(0xFF64748B)) }
        }
    })
}

@Composable private fun IncomeEmpty(text: String) = Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFF7F8FA)) { Text(text, Modifier.padding(18.dp), color = Color(0xFF667085), fontSize = 12.sp) }
/**
 * Splits months into years and remainder. For example, 27 gives "2 yr 3 mo", 24 gives "2 yr", 5
 * gives "5 mo", 0 gives "0 mo", and any negative value gives a dash.
 */
private fun tenureText(months: Int): String = if (months < 0) "—" else listOf(months / 12, months % 12).let { if (it[0] > 0 && it[1] > 0) "${it[0]} yr ${it[1]} mo" else if (it[0] > 0) "${it[0]} yr" else "${it[1]} mo" }
/**
 * Lowercases, turns underscores into spaces, drops empty pieces and capitalises each word; for
 * example, "RENTAL__INCOME" becomes "Rental Income".
 */
private fun prettyCode(value: String): String = value.lowercase().replace('_', ' ').split(' ').filter { it.isNotBlank() }.joinToString(" ") { it.replaceFirstChar(Char::titlecase) }
/**
 * A blank value or the literal UNCLASSIFIED shows "Not classified". Anything else goes through
 * prettyCode, so "SENIOR_STAFF" becomes "Senior Staff".
 */
private fun jobLevelLabel(value: String): String = if (value.isBlank() || value == "UNCLASSIFIED") "Not classified" else prettyCode(value)
/**
 * Always shows two decimals with US grouping; for example, ("PHP", 1234.5) gives "PHP 1,234.50". A
 * new formatter is built on each call.
 */
private fun moneyText(currency: String, value: Double): String = "$currency ${NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(value)}"
/**
 * Parses a yyyy-MM string and formats it as the full month name and year. Any value that fails to
 * parse, including blank, comes back unchanged.
 */
private fun monthLabel(value: String): String = runCatching { YearMonth.parse(value).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)) }.getOrDefault(value)
