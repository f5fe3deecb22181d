/*
 * Renders one list item for reporting activity: two buttons that only set caller-owned flags to
 * open the punctuality and debt-dispute flows, and a toggle that shows a form for claiming a
 * record. The class keeps no state of its own. The open flags, the typed record id, the busy flag
 * and the feedback text are all MutableState objects shared with the caller. Submitting a claim
 * launches a coroutine on the given scope that sets busy, clears feedback, calls
 * ViolationReportApi.claimAffectedRecord, writes a result message and then clears busy.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writes to these states also recompose any other UI that reads them.
 */
internal class ViolationReportItemContent(private val scope: CoroutineScope, private val showPunctuality: MutableState<Boolean>, private val showDebtDispute: MutableState<Boolean>, private val claimOpen: MutableState<Boolean>, private val claimRecordId: MutableState<String>, private val busy: MutableState<Boolean>, private val claimFeedback: MutableState<String>) {
   @Composable
   operator fun LazyItemScope.invoke() {
      Text(text = "Report Activity", fontSize = 26.sp, fontWeight = FontWeight.Bold);
      Text(
         text = "Type an offense, select the matching incident, and provide evidence. Reporting does not establish guilt.",
         color = MaterialTheme.colorScheme.onSurfaceVariant,
         fontSize = 13.sp
      );
      OutlinedButton(
         onClick = { showPunctuality.value = true },
         modifier = Modifier.fillMaxWidth()
      ) {
         Text("Punctuality");
      }
      OutlinedButton(
         onClick = { showDebtDispute.value = true },
         modifier = Modifier.fillMaxWidth()
      ) {
         Text("Debt dispute");
      }
      TextButton(
         onClick = { claimOpen.value = !claimOpen.value },
         modifier = Modifier.fillMaxWidth()
      ) {
         Text("Claim a record");
      }
      if (claimOpen.value) {
         OutlinedTextField(
            value = claimRecordId.value,
            onValueChange = { claimRecordId.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Record ID") },
            singleLine = true
         );
         // Claiming needs an idle screen and an id of the form "RAFP-..." with at least 12 characters.
         val canClaim: Boolean = !busy.value
            && claimRecordId.value.trim().startsWith("RAFP-")
            && claimRecordId.value.trim().length >= 12;

         OutlinedButton(
            onClick = {
               scope.launch {
                  // Once busy is set, the next recomposition computes canClaim as false, which
                  // disables the button while the request is running.
                  busy.value = true;
                  claimFeedback.value = "";
                  // canClaim checks the trimmed text, and the same trimmed id is sent.
                  runCatching { ViolationReportApi.claimAffectedRecord(claimRecordId.value.trim()) }
                     .onSuccess { claimFeedback.value = "Claim submitted for Registry identity review." }
                     .onFailure { claimFeedback.value = it.message ?: "Claim request could not be submitted" };
                  // runCatching stops exceptions from skipping this line, so busy is reset after
                  // both success and failure.
                  busy.value = false;
               }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canClaim
         ) {
            Text("Submit claim");
         }
         // Feedback is blank when a submit starts, so the old message is hidden until the new
         // result arrives.
         if (claimFeedback.value.isNotBlank()) {
            Text(text = claimFeedback.value, fontSize = 12.sp);
         }
      }
   }
}
