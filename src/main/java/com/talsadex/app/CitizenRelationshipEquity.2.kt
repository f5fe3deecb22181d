/*
 * Renders a screen for registering relationship agreements and reviewing the user's existing
 * agreements and household asset interests, using CitizenStateApi. When the username is not blank,
 * a LaunchedEffect loads assets and agreements into remembered state, and the form below builds a
 * registration request from the text fields. Each agreement is drawn by CitizenRelationshipCard,
 * which shares the parent's busy flag, error setter and reload function. One busy flag therefore
 * blocks the register button and every card action while any request is running.
 */
package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CitizenRelationshipAgreementDetail(service: CitizenStateService, onAction: (String) -> Unit) {
    // Every API call below is keyed on this value, and a blank value hides the form and skips all
    // loading.
    val username = rememberBiodataValue("username", "")
    val scope = rememberCoroutineScope()
    // Rows, assets and error live here so that the cards and the register button can all update
    // one list and one message.
    val rows = remember { mutableStateOf<List<CitizenRelationshipAgreement>>(emptyList()) }
    val assets = remember { mutableStateOf<List<CitizenHouseholdAsset>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Starts on PRENUP, so a request sent without touching the chips registers that type.
    val agreementType = remember { mutableStateOf("PRENUP") }
    val participantB = remember { mutableStateOf("") }
    val wagePeriodA = remember { mutableStateOf("") }
    val wageValueA = remember { mutableStateOf("") }
    val customNeed = remember { mutableStateOf("") }
    val managerB = remember { mutableStateOf("") }
    val customSupport = remember { mutableStateOf("") }
    // Refetches only the agreements, not the assets, and replaces the row list on success. Cards
    // call it after a renewal, division or end, and it does nothing while the username is blank.
    fun reload() {
        if (username.isBlank()) return
        scope.launch { runCatching { CitizenStateApi.relationships(username) }.onSuccess { rows.value = it; error.value = null }.onFailure { error.value = it.message } }
    }
    // Runs again whenever the username changes. Assets load first, and if that call fails the
    // asset list simply keeps its previous value with no message.
    LaunchedEffect(username) {
        if (username.isNotBlank()) {
            runCatching { CitizenStateApi.householdAssets(username) }.onSuccess { assets.value = it }
            // The CancellationException is rethrown so that a restart of this effect ends the
            // coroutine rather than showing the cancellation as an error.
            runCatching { CitizenStateApi.relationships(username) }.onSuccess { rows.value = it; error.value = null }.onFailure { if (it is CancellationException) throw it; error.value = it.message }
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(service.name, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("A relationship requires an agreement, meaningful equitable non-sexual commitments, at least one verified job, and at least one lawful home across the participants. The same person may supply both. Sex-only relationships do not qualify. Existing relationships are reviewed continuously.", color = Color(0xFF6B7280), fontSize = 12.sp)
        RelationshipInfoRow("Service ID", service.id); RelationshipInfoRow("Payment", service.payment)
        // Without a username, only a prompt is shown, and none of the form, assets or agreements
        // appear.
        if (username.isBlank()) { Surface(color = Color(0xFFF7F8FA), shape = MaterialTheme.shapes.medium) { Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Save digital ID first", fontWeight = FontWeight.Bold); Text("Agreement registration requires a lifecycle-attested account.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) } } } else {
            Text("Register or review agreement", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The chips act as a single choice: tapping one replaces agreementType, and only the
            // chip equal to it shows as selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { listOf("PRENUP", "POSTNUP", "COHABITATION", "PLURAL_HOUSEHOLD", "SUPPORT", "PROPERTY_SHARING", "EQUIVALENT").forEach { type -> FilterChip(selected = agreementType.value == type, onClick = { agreementType.value = type }, label = { Text(type) }) } }
            TalsadexTextField(participantB.value, { participantB.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Other participant aggregate-key fingerprint") }, supportingText = { Text("Required for manager approval") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { TalsadexTextField(wagePeriodA.value, { wagePeriodA.value = it }, modifier = Modifier.weight(1f), label = { Text("Your wage/services period") }); TalsadexTextField(wageValueA.value, { wageValueA.value = it }, modifier = Modifier.weight(1f), label = { Text("Your eligible PAUC") }) }
            TalsadexTextField(customNeed.value, { customNeed.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Meaningful need / escrowed dispute range-proof ID") })
            TalsadexTextField(managerB.value, { managerB.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Manager/custodian fingerprint if applicable") })
            TalsadexTextField(customSupport.value, { customSupport.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Meaningful commitment / path to equivalent asset or capital") }, minLines = 4)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            // The busy check inside onClick guards against a second tap landing before
            // recomposition disables the button. The period field is sent with " vs non-sexual
            // commitment" appended, so "monthly" becomes "monthly vs non-sexual commitment", and
            // "BOTH" is always passed as a fixed argument. On success, the error is cleared,
            // onAction gets "agreement:" plus the new id, and the list is refetched, with any
            // refetch failure ignored. Busy is reset after either outcome.
            Button(onClick = { if (!busy.value) scope.launch { busy.value = true; runCatching { CitizenStateApi.registerAgreement(username, agreementType.value, participantB.value.trim(), wageValueA.value.trim(), "${wagePeriodA.value.trim()} vs non-sexual commitment", "BOTH", managerB.value.trim(), customNeed.value.trim(), customSupport.value.trim()) }.onSuccess { error.value = null; onAction("agreement:${it.agreementId}"); runCatching { CitizenStateApi.relationships(username) }.onSuccess { rows.value = it } }.onFailure { error.value = it.message }; busy.value = false } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && customSupport.value.isNotBlank()) {
                // The label follows the shared busy flag, so it also reads "Registering…" while a
                // card action is running.
                Text(if (busy.value) "Registering…" else "Require manager approval and register")
            }
            HorizontalDivider()
            Text("Household asset equity", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Financial, domestic and caregiving responsibilities build ownership—not wages. Single- and multi-household source shares are recorded separately. Your vested interest remains tied to its original period.", color = Color(0xFF475467), fontSize = 12.sp)
            // This message shows only when the asset list is empty, whether nothing loaded yet or
            // the server returned no entries.
            if (assets.value.isEmpty()) Text("No registered household-sourced asset interests yet.", color = Color(0xFF69727D), fontSize = 11.sp)
            // Underscores in the asset class are shown as spaces, so "REAL_ESTATE" shows as "REAL
            // ESTATE". The share is printed as stored, with a percent sign added.
            assets.value.forEach { item -> Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = Color(0xFFF5F7FA)) { Column(modifier = Modifier.padding(12.dp)) { Text(item.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold); Text("${item.assetClass.replace("_", " ")} · ${item.share}% beneficial ownership · ${item.id}", fontSize = 11.sp) } } }
            // The divider and heading appear only once at least one agreement has loaded.
            if (rows.value.isNotEmpty()) { HorizontalDivider(); Text("Your agreements", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            // Each card receives setters instead of state objects, so card actions write into this
            // screen's busy and error state.
            rows.value.forEach { agreement -> CitizenRelationshipCard(agreement = agreement, username = username, busy = busy.value, setBusy = { busy.value = it }, setError = { error.value = it }, onAction = onAction, reload = { reload() }) }
        }
    }
}

@Composable
private fun CitizenRelationshipCard(agreement: CitizenRelationshipAgreement, username: String, busy: Boolean, setBusy: (Boolean) -> Unit, setError: (String) -> Unit, onAction: (String) -> Unit, reload: () -> Unit) {
    // The revised-hash text is keyed on the agreement id, so it starts empty again if the card is
    // reused for a different agreement.
    val scope = rememberCoroutineScope(); val revised = remember(agreement.agreementId) { mutableStateOf("") }
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE5E7EB))) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(verticalAlignment = Alignment.Top) { Text(agreement.agreementType.replace("_", " "), modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text(agreement.status.replace("_", " "), color = Color(0xFF475467), fontSize = 10.sp) }
            Text("${agreement.agreementId} · ${agreement.caseId}", color = Color(0xFF64748B), fontSize = 10.sp); Text("Renewal path · ${agreement.renewalAction.replace("_", " ")}", fontSize = 11.sp)
            if (agreement.reviewDue.isNotBlank()) Text("Review due · ${agreement.reviewDue}", color = Color(0xFF64748B), fontSize = 11.sp)
            // Each review prints its participant label, or "Participant" when that label is blank,
            // then its result with underscores turned into spaces, then its finding.
            agreement.reviews.forEach { review -> Text("${review.participantLabel.ifBlank { "Participant" }} · ${review.result.replace("_", " ")} · ${review.finding}", color = Color(0xFF475467), fontSize = 11.sp) }
            // The continuation actions appear only for the REVISE and INVALID_RENEWAL statuses;
            // every other status shows a card with no actions.
            if (agreement.status == "REVISE" || agreement.status == "INVALID_RENEWAL") {
                Text("The failed structure cannot simply roll over. Choose a lawful continuation path.", color = Color(0xFF9A3412), fontSize = 11.sp)
                TalsadexTextField(revised.value, { revised.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Dispute hash / revised agreement hash") }, minLines = 3)
                // "Renew revised" needs a non-blank hash and sends it trimmed, while "Divide
                // instantly" sends only the ids. Both report "renewal:" plus the returned status,
                // clear the error to an empty string, and ask the parent to reload the list. On
                // failure, a null message is shown as an empty string.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { Button(onClick = { if (!busy && revised.value.isNotBlank()) scope.launch { setBusy(true); runCatching { CitizenStateApi.revisedRenewal(username, agreement.agreementId, revised.value.trim()) }.onSuccess { setError(""); onAction("renewal:${it.renewalStatus}"); reload() }.onFailure { setError(it.message.orEmpty()) }; setBusy(false) } }, modifier = Modifier.weight(1f), enabled = !busy && revised.value.isNotBlank()) { Text("Renew revised") }; OutlinedButton(onClick = { if (!busy) scope.launch { setBusy(true); runCatching { CitizenStateApi.instantDivision(username, agreement.agreementId) }.onSuccess { setError(""); onAction("renewal:${it.renewalStatus}"); reload() }.onFailure { setError(it.message.orEmpty()) }; setBusy(false) } }, modifier = Modifier.weight(1f), enabled = !busy) { Text("Divide instantly") } }
                // Ending follows the same busy, report and reload sequence as the two buttons
                // above. It is enabled whenever no request is running.
                TextButton(onClick = { if (!busy) scope.launch { setBusy(true); runCatching { CitizenStateApi.endAgreement(username, agreement.agreementId) }.onSuccess { setError(""); onAction("renewal:${it.renewalStatus}"); reload() }.onFailure { setError(it.message.orEmpty()) }; setBusy(false) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Archive/end") }
            }
        }
    }
}

@Composable
private fun RelationshipInfoRow(label: String, value: String) {
    // The label keeps its natural width, and the weighted value takes the rest of the row, so long
    // values wrap instead of pushing the label out of view.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(label, color = Color(0xFF64748B), fontSize = 11.sp); Text(value, modifier = Modifier.weight(1f).padding(start = 12.dp), fontSize = 11.sp, fontWeight = FontWeight.Medium) }
}
