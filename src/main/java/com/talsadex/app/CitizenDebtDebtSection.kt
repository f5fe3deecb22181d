/*
 * Renders a form for filing a debt claim against a named defendant and submits it as a JSON
 * "create" operation. Every field value lives in caller-owned MutableState, so the section holds
 * no state of its own and the caller keeps the entries across recompositions. Data flows from the
 * text fields and chips into a JSONObject built in the button's onClick, which goes to
 * sendCitizenDebtRequest together with the shared status state. A country must be picked from the
 * suggestion list, which sets countryCode, before the button enables.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The states from busy through mode are handed unchanged to sendCitizenDebtRequest; this class
 * itself only reads busy and writes none of them.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class CitizenDebtDebtSection(
    private val scope: CoroutineScope,
    private val context: Context,
    private val defendant: MutableState<String>,
    private val amount: MutableState<String>,
    private val interestMode: MutableState<String>,
    private val interest: MutableState<String>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val countrySearch: MutableState<String>,
    private val countryCode: MutableState<String>,
    private val countryMenu: MutableState<Boolean>,
    private val countries: MutableState<List<JSONObject>>,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val message: MutableState<String>,
    private val debt: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
    private val entries: MutableState<List<JSONObject>>,
    private val notices: MutableState<List<JSONObject>>,
    private val mode: MutableState<String>,
) {
    /**
     * Emits its children in call order straight into whatever layout the caller invokes it from.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Plaintiff", fontWeight = FontWeight.SemiBold)
        // Falls back to the session username when the display name is blank.
        Text(CitizenAccountSession.displayName.ifBlank { CitizenAccountSession.currentUsername() }, color = Color.Gray, fontSize = 13.sp)
        OutlinedTextField(value = defendant.value, onValueChange = { defendant.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Defendant name or username") }, placeholder = { Text("Minimum 3 characters") }, singleLine = true)
        // Kept as raw text; it is trimmed and sent as a string, not parsed here.
        OutlinedTextField(value = amount.value, onValueChange = { amount.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Principal amount") }, placeholder = { Text("No thousand separators") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // interestMode holds "TERM" or "ANNUAL"; any other value selects neither chip and
            // gives the rate field the monthly label.
            FilterChip(interestMode.value == "TERM", { interestMode.value = "TERM" }, label = { Text("During term") })
            FilterChip(interestMode.value == "ANNUAL", { interestMode.value = "ANNUAL" }, label = { Text("% yearly") })
        }
        // One text field serves both modes; the mode decides at submit which JSON key receives its
        // value.
        OutlinedTextField(value = interest.value, onValueChange = { interest.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(if (interestMode.value == "ANNUAL") "Rate % yearly" else "Monthly rate %") }, singleLine = true)
        DebtDateButton("Start date", start.value) { start.value = it }
        DebtDateButton("End date / repayment deadline", end.value) { end.value = it }
        OutlinedTextField(
            value = countrySearch.value,
            onValueChange = { countrySearch.value = it; countryCode.value = ""; countryMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Applicable law / country") },
            placeholder = { Text("Name, code or currency…") },
        )
        // Suggestions: at most 8 countries whose name or code matches the search text
        if (countryMenu.value || (countryCode.value.isBlank() && countrySearch.value.isNotBlank())) {
            // Matching is case-insensitive on name or code, so a blank search with the menu open
            // lists the first 8 countries. Picking one sets the code and replaces the search text
            // with "name · currency"; because that assignment bypasses onValueChange, the code
            // survives and the list hides.
            countries.value.filter { it.optString("name").contains(countrySearch.value, true) || it.optString("code").contains(countrySearch.value, true) }.take(8).forEach { c ->
                TextButton(onClick = { countryCode.value = c.optString("code"); countrySearch.value = "${c.optString("name")} · ${c.optString("currency")}"; countryMenu.value = false }, modifier = Modifier.fillMaxWidth()) { Text("${c.optString("name")} (${c.optString("code")})", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start) }
            }
        }
        OutlinedTextField(value = note.value, onValueChange = { note.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description (optional)") }, minLines = 2)
        HorizontalDivider()
        Text("After the original due date: unpaid balance enters a three-month term at 9.76% effective monthly interest, compounded monthly. No fourth month of automatic interest compounding.", fontSize = 12.sp)
        Text("The defendant can acknowledge or dispute these terms. Interest collection remains subject to the applicable law and agreement. Neither filing nor the displayed balance is a court order.", fontSize = 12.sp, color = Color.Gray)
        // ANNUAL with "5" sends interest_annual "5" and no interest_term; TERM with "2" sends
        // interest_annual "0" plus interest_term "2". Dates and note go as entered, untrimmed.
        // Enabling checks only not busy plus non-blank defendant, amount and countryCode. The
        // trailing lambda resets entry fields and interest to "0" but leaves interestMode, start
        // and end. While busy the button shows a spinner instead of its label.
        Button(onClick = { sendCitizenDebtRequest(scope, busy, error, message, debt, loading, entries, notices, mode, context, JSONObject().put("operation", "create").put("person", defendant.value.trim()).put("amount", amount.value.trim()).put("interest_annual", if (interestMode.value == "ANNUAL") interest.value.trim() else "0").apply { if (interestMode.value == "TERM") put("interest_term", interest.value.trim()) }.put("start_date", start.value).put("end_date", end.value).put("country", countryCode.value).put("note", note.value)) { defendant.value = ""; amount.value = ""; interest.value = "0"; note.value = ""; countrySearch.value = ""; countryCode.value = "" } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && defendant.value.isNotBlank() && amount.value.isNotBlank() && countryCode.value.isNotBlank()) { if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Send plea") }
    }
}
