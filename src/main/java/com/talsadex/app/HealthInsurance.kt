/*
 * Shows a citizen's health coverage status, the available plans, premiums and healthcare bills,
 * and offers actions to get qualifying coverage or to pay a bill by installments. A LaunchedEffect
 * fetches the data for the stored username and fetches again whenever a reload counter changes, so
 * each action that succeeds only needs to increment that counter. The two dialogs open from state
 * holders owned by the screen. Their submit callbacks launch coroutines that receive those same
 * holders, along with the reload counter.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal val hiBlue = androidx.compose.ui.graphics.Color(0xFF0B57D0)
internal val hiMuted = androidx.compose.ui.graphics.Color(0xFF6B7280)
private val hiLine = androidx.compose.ui.graphics.Color(0xFFE2E8F0)

/**
 * Null renders as "Rate pending". Otherwise it is the currency code, then the amount with grouping
 * and two decimals in the default locale, e.g. 1234.5 and "USD" give "USD 1,234.50".
 */
private fun hiMoney(v: Double?, c: String) = if (v == null) "Rate pending" else "$c ${"%,.2f".format(v)}"

@Composable
fun CitizenHealthInsuranceScreen(onAction: (String) -> Unit) {
    // A blank username stops both the fetch and the rest of the screen; only the settings prompt
    // is shown.
    val username = rememberBiodataValue("username", "")
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<CitizenHealthData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept as a holder so coroutines and helpers can bump intValue; the delegated read below makes
    // the count a LaunchedEffect key.
    val reloadState = remember { mutableIntStateOf(0) }
    val reload by reloadState
    // The dialog flag and the claim being paid are also kept as raw holders, so submit helpers can
    // close the dialogs outside composition.
    val showPolicyState = remember { mutableStateOf(false) }
    var showPolicy by showPolicyState
    val payingState = remember { mutableStateOf<CitizenHealthClaim?>(null) }
    val paying by payingState
    // A change to either key cancels the running fetch and starts a new one.
    LaunchedEffect(username, reload) {
        if (username.isBlank()) return@LaunchedEffect
        // Cancellation is rethrown so a fetch cancelled by a key change is not shown as an error.
        // On failure, data keeps its previous value, so stale content stays visible under the
        // error text.
        runCatching { CitizenStateApi.healthInsurance(username) }.onSuccess { data = it; error = null }.onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    if (username.isBlank()) { Text("Add your username in Account settings to load health coverage.", color = hiMuted); return }
    // The spinner shows only before the first result. After a failure with no data, the column
    // renders the title and error alone.
    if (data == null && error == null) { Box(Modifier.fillMaxWidth().padding(28.dp), Alignment.Center) { CircularProgressIndicator() }; return }
    Column(Modifier.fillMaxWidth()) {
        Text("Health Insurance", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Qualifying coverage is compulsory. Approved private insurance or the State plan may satisfy it.", color = hiMuted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp)); error?.let { Text(it, color = androidx.compose.ui.graphics.Color(0xFF9A3412), fontSize = 12.sp); Spacer(Modifier.height(8.dp)) }
        data?.let { health ->
            val qualifying = health.coverage.state in setOf("PRIVATE_INSURED", "STATE_INSURED")
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), if (qualifying) androidx.compose.ui.graphics.Color(0xFFF0FDF4) else androidx.compose.ui.graphics.Color(0xFFFFF7ED), border = BorderStroke(1.dp, if (qualifying) androidx.compose.ui.graphics.Color(0xFFBBF7D0) else androidx.compose.ui.graphics.Color(0xFFFED7AA))) {
                Column(Modifier.padding(16.dp)) {
                    // Underscores become spaces, e.g. "STATE_INSURED" shows as "STATE INSURED".
                    Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.HealthAndSafety, null, tint = if (qualifying) androidx.compose.ui.graphics.Color(0xFF15803D) else androidx.compose.ui.graphics.Color(0xFFB45309)); Spacer(Modifier.width(8.dp)); Text(health.coverage.state.replace("_", " "), fontWeight = FontWeight.Bold) }
                    // The auto-enrol notice needs both missing coverage and a non-blank date.
                    if (!qualifying && health.coverage.autoEnrollAt.isNotBlank()) { Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Schedule, null, Modifier.size(16.dp), tint = hiMuted); Spacer(Modifier.width(5.dp)); Text("State plan activates ${health.coverage.autoEnrollAt} if coverage is still absent.", color = hiMuted, fontSize = 12.sp) } }
                    Text("Care is insured, paid, financed or owed. A valid balance may be paid by installments rather than erased.", modifier = Modifier.padding(top = 8.dp), color = hiMuted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            if (!qualifying) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // On success it reports a message and bumps the reload counter to refetch. A
                    // failure with a null message is reported to no one.
                    Button(onClick = { scope.launch { runCatching { CitizenStateApi.submitHealthCard(username); onAction("Private-insurance verification submitted."); reloadState.intValue++ }.onFailure { it.message?.let(onAction) } } }, modifier = Modifier.weight(1f)) { Text("Verify private") }
                    OutlinedButton(onClick = { showPolicy = true }, modifier = Modifier.weight(1f)) { Text("Add policy") }
                }
                OutlinedButton(onClick = { scope.launch { enrollStateHealthPlan(username, onAction, reloadState) } }, modifier = Modifier.fillMaxWidth()) { Text("Enroll in State plan") }
                Spacer(Modifier.height(14.dp))
            }
            Text("Available plans", fontWeight = FontWeight.SemiBold)
            // A priced plan reads like "EUR 40.00 / month". A plan with a null premium reads "Rate
            // pending · not a zero-cost plan".
            health.plans.forEach { plan -> Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), RoundedCornerShape(14.dp), border = BorderStroke(1.dp, hiLine)) { Column(Modifier.padding(13.dp)) { Text(plan.name, fontWeight = FontWeight.SemiBold); Text("${plan.insurerName} · ${plan.insurerType}", color = hiMuted, fontSize = 12.sp); Text(hiMoney(plan.premium, plan.currency) + if (plan.premium != null) " / month" else " · not a zero-cost plan", color = hiBlue, fontSize = 12.sp) } } }
            // The premiums section appears only when there is at least one premium; the due suffix
            // is added only for a non-blank dueAt.
            if (health.premiums.isNotEmpty()) { Spacer(Modifier.height(14.dp)); Text("Premiums", fontWeight = FontWeight.SemiBold); health.premiums.forEach { premium -> ListItem(headlineContent = { Text("${premium.periodStart} · ${hiMoney(premium.amount, premium.currency)}") }, supportingContent = { Text(premium.status + if (premium.dueAt.isNotBlank()) " · due ${premium.dueAt}" else "") }) } }
            Spacer(Modifier.height(14.dp)); Text("Healthcare bills", fontWeight = FontWeight.SemiBold)
            if (health.claims.isEmpty()) Text("No healthcare claims recorded.", color = hiMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
            health.claims.forEach { claim ->
                val installment = health.installments.find { it.claimId == claim.id }
                // The claim content receives payingState; a non-null value there opens the
                // installment dialog further down.
                Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), RoundedCornerShape(14.dp), border = BorderStroke(1.dp, hiLine)) { healthInsuranceClaimContent(claim, installment, payingState) }
            }
        }
    }
    // Dialogs sit outside the Column and need loaded data, so a failed first load never shows the
    // policy dialog.
    data?.let { health ->
        if (showPolicy) {
            // Only plans whose insurerType is exactly "PRIVATE" are offered.
            val private = health.plans.filter { it.insurerType == "PRIVATE" }
            PrivateHealthPolicyDialog(private, { showPolicy = false }) { plan, number, start, end -> scope.launch { submitPrivatePolicy(username, plan, number, start, end, onAction, showPolicyState, reloadState) } }
        }
    }
    // Dismissing clears payingState. The same holder is handed to createInstallment along with the
    // chosen month count.
    paying?.let { pending -> HealthInstallmentDialog(pending, { payingState.value = null }) { months -> scope.launch { createInstallment(username, pending, months, onAction, payingState, reloadState) } } }
}

@Composable
private fun PrivateHealthPolicyDialog(plans: List<CitizenHealthPlan>, onDismiss: () -> Unit, onSubmit: (CitizenHealthPlan, String, String, String) -> Unit) {
    // The selection is keyed on the plans list, so a new list resets it to the first plan, or to
    // null when the list is empty. The text fields have no key and keep their input while the
    // dialog stays composed.
    var selected by remember(plans) { mutableStateOf(plans.firstOrNull()) }; var number by remember { mutableStateOf("") }; var start by remember { mutableStateOf("") }; var end by remember { mutableStateOf("") }
    // Verify needs a selected plan, a policy number and a start date; the end date may stay blank.
    // All three texts are trimmed before submit.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(enabled = selected != null && number.isNotBlank() && start.isNotBlank(), onClick = { selected?.let { onSubmit(it, number.trim(), start.trim(), end.trim()) } }) { Text("Verify") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }, title = { Text("Private health policy") }, text = { Column(verticalArrangement = Arrangement.spacedBy(7.dp)) { if (plans.isEmpty()) Text("No approved private qualifying plan is currently registered.", color = hiMuted); plans.forEach { plan -> Row(Modifier.fillMaxWidth().clickable { selected = plan }, verticalAlignment = Alignment.CenterVertically) { RadioButton(selected?.id == plan.id, { selected = plan }); Column { Text(plan.name); Text(plan.insurerName, color = hiMuted, fontSize = 11.sp) } } }; TalsadexTextField(number, { number = it }, label = { Text("Policy number") }, singleLine = true); TalsadexTextField(start, { start = it }, label = { Text("Coverage start YYYY-MM-DD") }, singleLine = true); TalsadexTextField(end, { end = it }, label = { Text("Coverage end YYYY-MM-DD") }, singleLine = true); Text("The three-month clock stops only after qualifying coverage is verified.", color = hiMuted, fontSize = 11.sp) } })
}

@Composable
private fun HealthInstallmentDialog(claim: CitizenHealthClaim, onDismiss: () -> Unit, onSubmit: (Int) -> Unit) {
    // The field starts at six months, the same value used when the input can't be parsed.
    var months by remember { mutableStateOf("6") }
    // Input keeps digits only. On submit the value is parsed and clamped to 2–36: empty gives 6,
    // "1" gives 2, "48" gives 36, and a digit string too long for an Int parses to null and gives
    // 6.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(onClick = { onSubmit(months.toIntOrNull()?.coerceIn(2, 36) ?: 6) }) { Text("Create") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }, title = { Text("Pay by installment") }, text = { Column { Text("${claim.currency} ${"%,.2f".format(claim.patientAmount)} patient balance", color = hiMuted); Spacer(Modifier.height(8.dp)); TalsadexTextField(months, { months = it.filter(Char::isDigit) }, label = { Text("Installment months") }, singleLine = true) } })
}
