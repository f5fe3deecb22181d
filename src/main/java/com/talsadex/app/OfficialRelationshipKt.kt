/*
 * Shows a dialog for editing one relationship slot's setup agreement offer, with fields prefilled
 * from the slot's current offer. On save it checks the payment and saves the edited values as the
 * slot's setup agreement offer (saveRelationshipSetupAgreement). A busy flag shared by both buttons
 * blocks edits and cancelling while the save coroutine runs. The caller learns the outcome only
 * through onSaved or onError.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// SetupAgreementDialog: its form state, its confirm and dismiss buttons,
// and the text fields for the slot's agreement.
@Composable
internal fun SetupAgreementDialog(slot: CitizenRelationshipSlot, username: String, onDismiss: () -> Unit, onSaved: () -> Unit, onError: (String) -> Unit) {
  val scope = rememberCoroutineScope()
  val offer = slot.setupAgreement.offer
  // All form state is remembered with slot.slotNo as the key, so showing the dialog for another
  // slot resets every field. A stored payment of zero or less shows as an empty field rather than
  // "0.0".
  var paymentText by remember(slot.slotNo) { mutableStateOf(if (offer.moneyMonthly > 0.0) offer.moneyMonthly.toString() else "") }
  var currencyText by remember(slot.slotNo) { mutableStateOf(offer.currency.ifBlank { "PHP" }) }
  // The offer's lists are joined with "; " into one editable string each, and split again on save.
  var dutiesText by remember(slot.slotNo) { mutableStateOf(offer.householdTasks.joinToString("; ")) }
  var timeText by remember(slot.slotNo) { mutableStateOf(offer.timeWindows.joinToString("; ")) }
  var residenceText by remember(slot.slotNo) { mutableStateOf(offer.residenceWindows.joinToString("; ")) }
  var careText by remember(slot.slotNo) { mutableStateOf(offer.careWindows.joinToString("; ")) }
  var busy by remember(slot.slotNo) { mutableStateOf(false) }

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      Button(
        enabled = !busy,
        onClick = {
          if (busy) return@Button
          scope.launch {
            // Once busy is true, the early return in onClick ignores further taps, and both
            // buttons render disabled until the save ends.
            busy = true
            runCatching {
              val payment = paymentText.toDoubleOrNull()
              // require throws inside runCatching, so its message reaches onError. For example,
              // "abc", "0" or "-5" all fail here.
              require(payment != null && payment > 0) { "Monthly payment is required." }
              // Each "; "-separated text becomes the offer's list, e.g. "Mon; Wed" gives [Mon, Wed].
              fun entries(text: String) = text.split(';').map { it.trim() }.filter { it.isNotBlank() }
              CitizenStateApi.saveRelationshipSetupAgreement(username, slot.slotNo, CitizenExactCommitment(
                moneyMonthly = payment,
                currency = currencyText.ifBlank { "PHP" },
                timeWindows = entries(timeText),
                residenceWindows = entries(residenceText),
                householdTasks = entries(dutiesText),
                careWindows = entries(careText),
              ))
            }.onSuccess { onSaved() }
              .onFailure {
                if (it is CancellationException) throw it
                onError(it.message ?: "Could not save agreement.")
              }
            // busy is cleared after either outcome, because runCatching keeps a failure from
            // skipping this line.
            busy = false
          }
        },
      ) { Text("Save Agreement") }
    },
    dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") } },
    title = { Text("Setup Agreement") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
          "What you can offer for Slot ${slot.slotNo}. This version freezes when matching starts.",
          color = Color(0xFF667085),
          fontSize = 11.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
          TalsadexTextField(value = paymentText, onValueChange = { paymentText = it }, modifier = Modifier.weight(1f), label = { Text("Monthly payment") })
          // Currency input is uppercased with Locale.ROOT and cut to three characters, so typing
          // "usdx" leaves "USD". A blank field is still sent as "PHP" on save.
          TalsadexTextField(value = currencyText, onValueChange = { currencyText = it.uppercase(Locale.ROOT).take(3) }, modifier = Modifier.width(92.dp), label = { Text("Currency") })
        }
        TalsadexTextField(value = dutiesText, onValueChange = { dutiesText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Household duties") })
        TalsadexTextField(value = timeText, onValueChange = { timeText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Time windows") })
        TalsadexTextField(value = residenceText, onValueChange = { residenceText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Residence windows") })
        TalsadexTextField(value = careText, onValueChange = { careText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Care windows") })
      }
    },
  )
}
