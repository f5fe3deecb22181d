/*
 * Lays out, inside a parent column, the status-driven action block for one debt record, plus a
 * helper that labels amount fields with the record's currency. The upper part changes with status
 * and role. The payment form and escalation button below the divider are drawn for every status.
 * The settlement and payment forms share the same actionAmount and actionNote holders. Each
 * request is a JSONObject carrying an operation name and the record's debtId, sent as debt_id.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Renders the action controls for one debt record r. The choice depends on the record's status and
 * whether the viewer is the plaintiff. Every action posts through sendCitizenDebtRequest with the same shared
 * state holders, and every button is disabled while busy is set, so they all lock together.
 */
@Composable
internal fun ColumnScope.DebtSectionContent(
    plaintiff: Boolean,
    status: String,
    r: JSONObject,
    offer: String,
    myself: Boolean,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    debt: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<JSONObject>>,
    notices: MutableState<List<JSONObject>>,
    mode: MutableState<String>,
    actionAmount: MutableState<String>,
    actionNote: MutableState<String>,
    paymentDate: MutableState<String>,
) {
  // Only the non-plaintiff side sees these two buttons, and only while status is CLAIMED or
  // DISPUTED. A record already DISPUTED still shows Dispute next to Acknowledge.
  if (!plaintiff && status in listOf("CLAIMED", "DISPUTED")) {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Both buttons take weight 1f, so they split the row width equally. The payload is just
        // operation plus debt_id, read with optString, so a missing debtId is sent as an empty
        // string.
        Button(
          onClick = {
            sendCitizenDebtRequest(
              scope,
              busy,
              error,
              message,
              debt,
              loading,
              entries,
              notices,
              mode,
              context,
              JSONObject().put("operation", "acknowledge").put("debt_id", r.optString("debtId")),
            )
          },
          enabled = !busy.value,
          modifier = Modifier.weight(1f),
        ) { Text("Acknowledge") }
        // Sends the same payload shape as Acknowledge, with only the operation name changed.
        OutlinedButton(
          onClick = {
            sendCitizenDebtRequest(
              scope,
              busy,
              error,
              message,
              debt,
              loading,
              entries,
              notices,
              mode,
              context,
              JSONObject().put("operation", "dispute").put("debt_id", r.optString("debtId")),
            )
          },
          enabled = !busy.value,
          modifier = Modifier.weight(1f),
        ) { Text("Dispute") }
      }
    }
    // SETTLEMENT_OFFERED and the pending-claim statuses are exclusive branches, so the settlement
    // form below never appears while an offer is outstanding.
    if (status == "SETTLEMENT_OFFERED") {
      // The offer is shown exactly as passed in. With no currency on the record, optString yields
      // an empty string and the line starts with a space, e.g. " 250 settlement offer".
      Text("${r.optString("currency")} ${offer} settlement offer", fontWeight = FontWeight.SemiBold)
      Text(
        if (myself) "Waiting for the other person to respond." else "Accept or reject the other person's proposed settlement.",
        color = Color.Gray,
        fontSize = 12.sp,
      )
      // myself marks the side that made the offer. Only the other side gets Accept and Reject, so
      // the proposer cannot answer its own offer from this screen.
      if (!myself) {
        Row(
          Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
          Button(
            onClick = {
              sendCitizenDebtRequest(
                scope,
                busy,
                error,
                message,
                debt,
                loading,
                entries,
                notices,
                mode,
                context,
                JSONObject().put("operation", "accept_offer").put("debt_id", r.optString("debtId")),
              )
            },
            enabled = !busy.value,
            modifier = Modifier.weight(1f),
          ) { Text("Accept") }
          OutlinedButton(
            onClick = {
              sendCitizenDebtRequest(
                scope,
                busy,
                error,
                message,
                debt,
                loading,
                entries,
                notices,
                mode,
                context,
                JSONObject().put("operation", "reject_offer").put("debt_id", r.optString("debtId")),
              )
            },
            enabled = !busy.value,
            modifier = Modifier.weight(1f),
          ) { Text("Reject") }
        }
      }
    } else if (status in listOf("CLAIMED", "ACKNOWLEDGED", "DISPUTED")) {
      // This field reads and writes the same actionAmount holder as the payment amount field below
      // the divider. For CLAIMED, ACKNOWLEDGED or DISPUTED both fields are visible, so typing 40
      // in either shows 40 in both.
      OutlinedTextField(
        actionAmount.value,
        { actionAmount.value = it },
        label = { Text(debtAmountLabel(r)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
      )
      OutlinedTextField(
        actionNote.value,
        { actionNote.value = it },
        label = { Text("Optional plain-language note") },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 3,
      )
      // Amount and note go out as raw strings, with no parsing here. The button stays disabled
      // until the amount has a non-whitespace character, and the onDone callback empties both
      // shared fields.
      OutlinedButton(
        onClick = {
          sendCitizenDebtRequest(
            scope,
            busy,
            error,
            message,
            debt,
            loading,
            entries,
            notices,
            mode,
            context,
            JSONObject().put("operation", "offer").put("debt_id", r.optString("debtId"))
              .put("amount", actionAmount.value).put("message", actionNote.value),
            onDone = {
              actionAmount.value = ""
              actionNote.value = ""
            },
          )
        },
        enabled = !busy.value && actionAmount.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
      ) { Text("Propose settlement without an official") }
    }
    // This status adds no button of its own, so payment is recorded through the common form below.
    if (status == "SETTLEMENT_AGREED") {
      Text(
        "Settlement accepted. Record payment once it is made or received. Neither party needs an official to settle directly.",
        fontSize = 12.sp,
      )
    }
    // Everything from here on is drawn for every status, including ESCALATED and
    // SETTLEMENT_OFFERED.
    HorizontalDivider()
    OutlinedTextField(
      actionAmount.value,
      { actionAmount.value = it },
      label = { Text(debtAmountLabel(r)) },
      modifier = Modifier.fillMaxWidth(),
      singleLine = true,
    )
    // Whatever value DebtDateButton hands back is stored in paymentDate and sent unchanged as
    // payment_date.
    DebtDateButton("Payment date", paymentDate.value) { paymentDate.value = it }
    OutlinedTextField(
      actionNote.value,
      { actionNote.value = it },
      label = { Text("Optional transaction reference") },
      modifier = Modifier.fillMaxWidth(),
    )
    // Role selects the operation: the plaintiff sends record_received and the other side sends
    // record_payment. The button label and the hint text below follow the same plaintiff flag, so
    // they always match the operation sent.
    Button(
      onClick = {
        sendCitizenDebtRequest(
          scope,
          busy,
          error,
          message,
          debt,
          loading,
          entries,
          notices,
          mode,
          context,
          JSONObject().put("operation", if (plaintiff) "record_received" else "record_payment")
            .put("debt_id", r.optString("debtId")).put("amount", actionAmount.value)
            .put("payment_date", paymentDate.value).put("message", actionNote.value),
          onDone = {
            actionAmount.value = ""
            actionNote.value = ""
          },
        )
      },
      enabled = !busy.value && actionAmount.value.isNotBlank(),
      modifier = Modifier.fillMaxWidth(),
    ) { Text(if (plaintiff) "Confirm payment received" else "Record manual payment") }
    if (!plaintiff) Text(
      "The plaintiff must confirm receiving the payment before it reduces the recorded balance.",
      color = Color.Gray,
      fontSize = 11.sp,
    )
    if (plaintiff) Text(
      "Only confirm an amount you actually received. This does not transfer funds through TALSADEX.",
      color = Color.Gray,
      fontSize = 11.sp,
    )
    // Shown for every status but disabled once status is ESCALATED, so this control cannot
    // escalate the same record again. Like the other buttons, it is also locked while busy is set.
    OutlinedButton(
      onClick = {
        sendCitizenDebtRequest(
          scope,
          busy,
          error,
          message,
          debt,
          loading,
          entries,
          notices,
          mode,
          context,
          JSONObject().put("operation", "escalate").put("debt_id", r.optString("debtId")),
        )
      },
      enabled = !busy.value && status != "ESCALATED",
      modifier = Modifier.fillMaxWidth(),
    ) { Text("Escalate unresolved debt dispute") }
}

// Amount label in the debt's currency, e.g. "Amount (EUR)"; no currency gives just "Amount".
private fun debtAmountLabel(r: JSONObject): String = r.optString("currency").let { if (it.isBlank()) "Amount" else "Amount ($it)" }
