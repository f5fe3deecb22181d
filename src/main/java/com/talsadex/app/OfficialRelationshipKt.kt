/*
 * Shows a dialog for editing one relationship slot's setup agreement offer, with fields prefilled
 * from the slot's current offer. On save it checks the payment and passes the edited values to
 * callOfficialRelationshipAction as an "update_setup" action. A busy flag shared by both buttons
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
import kotlinx.coroutines.launch

// SetupAgreementDialog: its form state, its confirm and dismiss buttons,
// and the text fields for the slot's agreement.
@Composable
private fun SetupAgreementDialog(slot: CitizenRelationshipSlot, username: String, onDismiss: () -> Unit, onSaved: () -> Unit, onError: (String) -> Unit) {
  val scope = rememberCoroutineScope()
  val offer = slot.setupAgreement.offer
  // All form state is remembered with slot.slotNo as the key, so showing the dialog for another
  // slot resets every field. A stored payment of zero or less shows as an empty field rather than
  // "0.0".
  var paymentText by remember(slot.slotNo) { mutableStateOf(if (offer.moneyMonthly > 0.0) offer.moneyMonthly.toString() else "") }
  var currencyText by remember(slot.slotNo) { mutableStateOf(offer.currency.ifBlank { "PHP" }) }
  // The offer's lists are joined with "; " into one editable string each, and the edited strings
  // are sent back as text without being split.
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
              // The residence and care texts are merged into one move text. For example, residence
              // "weekends" with blank care gives "weekends". If both are blank, the fixed sentence
              // is sent instead.
              val moveText = listOf(residenceText, careText).filter { it.isNotBlank() }.joinToString("; ").ifBlank { "No shared residence/care separation required." }
              // The tier values come from slot.tier, so all three are sent as null when the slot
              // has no tier.
              callOfficialRelationshipAction("update_setup", username, mapOf(
                "slot_no" to slot.slotNo,
                "money_monthly" to payment,
                "currency" to currencyText.ifBlank { "PHP" },
                "household_task_text" to dutiesText,
                "time_text" to timeText,
                "move_text" to moveText,
                "min_merits_each" to slot.tier?.minMeritsEach,
                "min_birds_each" to slot.tier?.minBirdsEach,
                "needs_matchmaker" to slot.tier?.needsMatchmaker,
              ))
            }.onSuccess { onSaved() }
              .onFailure { onError(it.message ?: "Could not save agreement.") }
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
