/*
 * Renders an editor for the exact terms of an official relationship agreement for both people.
 * Each text field is seeded from the stored personAExact and personBExact values and edited as
 * local state. Saving turns the semicolon-separated text back into lists and passes both sides to
 * updateOfficialAgreementExact. Submitting is offered only while the status is PENDING_AGREEMENT:
 * it checks the stored terms and then calls submitOfficialAgreement. Both buttons share the
 * caller's busy flag, report failures through onNoteChange, and on success call onDismiss before
 * onSubmitted.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsadex.app.CitizenStateApi.submitOfficialAgreement
import com.talsadex.app.CitizenStateApi.updateOfficialAgreementExact
import kotlinx.coroutines.launch

// Lays out the exact-amount fields of a relationship agreement for both sides, with its save and submit buttons.
@Composable
internal fun ExactAgreementEditor(process: CitizenOfficialProcess, viewerId: String, busy: Boolean, onBusyChange: (Boolean) -> Unit, onDismiss: () -> Unit, onNoteChange: (String) -> Unit, onSubmitted: (String) -> Unit) { val scope = rememberCoroutineScope(); fun joined(values: List<String>) = values.joinToString("; ")
    // The state is keyed on process.id and the stored terms, so the field resets when either
    // changes. A non-positive amount shows as empty, so 0.0 gives "" rather than "0.0".
    var personAMoney by remember(process.id, process.personAExact) { mutableStateOf(if (process.personAExact.moneyMonthly > 0) process.personAExact.moneyMonthly.toString() else "") }
    var personBMoney by remember(process.id, process.personBExact) { mutableStateOf(if (process.personBExact.moneyMonthly > 0) process.personBExact.moneyMonthly.toString() else "") }
    // Currency is keyed only on process.id, so new exact terms do not reset it, and a blank value
    // falls back to "PHP". List fields are joined with "; ", so ["Mon 9-12", "Wed"] becomes "Mon
    // 9-12; Wed", which saving splits back apart.
    var currency by remember(process.id) { mutableStateOf(process.personAExact.currency.ifBlank { "PHP" }) }; var aTime by remember(process.id, process.personAExact) { mutableStateOf(joined(process.personAExact.timeWindows)) }
    var bTime by remember(process.id, process.personBExact) { mutableStateOf(joined(process.personBExact.timeWindows)) }; var aResidence by remember(process.id, process.personAExact) { mutableStateOf(joined(process.personAExact.residenceWindows)) }
    var bResidence by remember(process.id, process.personBExact) { mutableStateOf(joined(process.personBExact.residenceWindows)) }; var aHousehold by remember(process.id, process.personAExact) { mutableStateOf(joined(process.personAExact.householdTasks)) }
    var bHousehold by remember(process.id, process.personBExact) { mutableStateOf(joined(process.personBExact.householdTasks)) }; var aCare by remember(process.id, process.personAExact) { mutableStateOf(joined(process.personAExact.careWindows)) }
    var bCare by remember(process.id, process.personBExact) { mutableStateOf(joined(process.personBExact.careWindows)) }
    // Falls back to "Partner" when no candidate's id matches assignedCandidateId.
    val counterpartName = process.candidates.firstOrNull { it.id == process.assignedCandidateId }?.name ?: "Partner"
    Text("Relationship Agreement", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // The deadline line appears only while the agreement is pending and a deadline is set.
    if (process.status == "PENDING_AGREEMENT" && process.agreementDeadline.isNotBlank()) Text("Complete and accept by ${process.agreementDeadline}", color = Color(0xFFB54708), fontSize = 11.sp)
    Text("Use exact amounts and exact recurring windows/tasks. Separate multiple entries with semicolons.", color = Color(0xFF667085), fontSize = 11.sp)
    Text(process.subjectLabel, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    // Currency input is uppercased and cut to three characters, so "usdx" becomes "USD". This one
    // value is used for both sides.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { TalsadexTextField(personAMoney, { personAMoney = it }, Modifier.weight(1f), label = { Text("Monthly money") }); TalsadexTextField(currency, { currency = it.uppercase().take(3) }, Modifier.width(92.dp), label = { Text("Currency") }) }
    TalsadexTextField(aTime, { aTime = it }, Modifier.fillMaxWidth(), label = { Text("Recurring time windows") }, minLines = 2)
    TalsadexTextField(aResidence, { aResidence = it }, Modifier.fillMaxWidth(), label = { Text("Residence overlap") }, minLines = 2)
    TalsadexTextField(aHousehold, { aHousehold = it }, Modifier.fillMaxWidth(), label = { Text("Household tasks") }, minLines = 2)
    TalsadexTextField(aCare, { aCare = it }, Modifier.fillMaxWidth(), label = { Text("Child/eldercare windows") }, minLines = 2)
    Text(counterpartName, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    // Person B has no currency field of their own; the label shows the shared currency.
    TalsadexTextField(personBMoney, { personBMoney = it }, Modifier.fillMaxWidth(), label = { Text("Monthly money · $currency") })
    TalsadexTextField(bTime, { bTime = it }, Modifier.fillMaxWidth(), label = { Text("Recurring time windows") }, minLines = 2)
    TalsadexTextField(bResidence, { bResidence = it }, Modifier.fillMaxWidth(), label = { Text("Residence overlap") }, minLines = 2)
    TalsadexTextField(bHousehold, { bHousehold = it }, Modifier.fillMaxWidth(), label = { Text("Household tasks") }, minLines = 2)
    TalsadexTextField(bCare, { bCare = it }, Modifier.fillMaxWidth(), label = { Text("Child/eldercare windows") }, minLines = 2)
    // The busy check stops a second tap before the button is redrawn as disabled. entries splits
    // on ';', trims each part and drops blanks, so "a; ;b;" gives ["a", "b"].
    OutlinedButton(onClick = { if (busy) return@OutlinedButton; scope.launch { onBusyChange(true); runCatching { fun entries(text: String) = text.split(';').map { it.trim() }.filter { it.isNotBlank() }
    // copy keeps any stored fields not edited here. Money that is not a number is saved as 0.0.
    // runCatching turns a thrown failure into a note, and onBusyChange(false) runs after either
    // outcome.
    val a = process.personAExact.copy(moneyMonthly = personAMoney.toDoubleOrNull() ?: 0.0, currency = currency, timeWindows = entries(aTime), residenceWindows = entries(aResidence), householdTasks = entries(aHousehold), careWindows = entries(aCare)); val b = process.personBExact.copy(moneyMonthly = personBMoney.toDoubleOrNull() ?: 0.0, currency = currency, timeWindows = entries(bTime), residenceWindows = entries(bResidence), householdTasks = entries(bHousehold), careWindows = entries(bCare)); updateOfficialAgreementExact(process.id, viewerId, a, b) }.onSuccess { onDismiss(); onSubmitted("Exact agreement saved.") }.onFailure { onNoteChange(it.message.orEmpty()) }; onBusyChange(false) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Save Exact Agreement") }
    // The viewer is side A when they are the requester and side B otherwise. The checks read the
    // process values held by this composition, not the unsaved text fields, so edits must be saved
    // first. Residence windows are not checked. error throws inside runCatching, so its message
    // reaches onNoteChange.
    if (process.status == "PENDING_AGREEMENT") Button(onClick = { if (busy) return@Button; scope.launch { onBusyChange(true); onNoteChange("Submitting both exact agreements for review..."); runCatching { val me = if (viewerId == process.requesterId) "A" else "B"; val own = if (me == "A") process.personAExact else process.personBExact; val counterpart = if (me == "A") process.personBExact else process.personAExact; if (own.moneyMonthly <= 0 || own.currency.isBlank() || own.timeWindows.isEmpty() || own.householdTasks.isEmpty() || own.careWindows.isEmpty() || counterpart.moneyMonthly <= 0 || counterpart.currency.isBlank() || counterpart.timeWindows.isEmpty() || counterpart.householdTasks.isEmpty() || counterpart.careWindows.isEmpty()) error("Save both exact agreements before completion."); submitOfficialAgreement(process.id) }.onSuccess { onDismiss(); onSubmitted("Exact agreement submitted. Official review has started.") }.onFailure { onNoteChange(it.message.orEmpty()) }; onBusyChange(false) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Submit Agreement for Review") }
}
