/*
 * Renders the "Settle directly" section of one debt and decides whether a direct settlement
 * proposal may be made. The checks run in a fixed order, and the first one that fails shows its
 * explanatory text instead of a form. Only when every check passes does it hand off to
 * DebtSectionSettleDirectlySendProposalForm. That form receives all parameters and shared states
 * unchanged, including the action amount, note and payment date fields.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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

@Composable
internal fun LazyItemScope.PaymentsItem(
    events: List<JSONObject>,
    open: Boolean,
    plaintiff: Boolean,
    scope: CoroutineScope,
    context: Context,
    r: JSONObject,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    debt: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<JSONObject>>,
    notices: MutableState<List<JSONObject>>,
    mode: MutableState<String>,
) {
        // Lists the payment and settlement history of one debt as a section, with one column per
        // entry of events. Each column shows the event type, an optional amount, a date and an
        // optional note. When the case is open and the viewer is the plaintiff, declared payments
        // get a button that sends a confirm_payment request through sendCitizenDebtRequest,
        // passing along the shared busy, error, message, debt, loading, entries, notices and mode
        // states.
        DebtSection(title = "Payments & settlement history") {
                        // Events are drawn in the order the list holds them. An empty list leaves
                        // the section with no rows.
                        for (e in events) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.dp)
                            ) {
                                // The type text takes weight 1f, so it fills the remaining width
                                // and pushes the amount to the row's end.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Underscores become spaces, so "PAYMENT_DECLARED" is shown as
                                    // "PAYMENT DECLARED".
                                    Text(
                                        e.optString("event_type").replace('_', ' '),
                                        fontWeight = FontWeight.SemiBold,
                                        fontSize = 12.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // isNull is true both for a missing key and for JSON null, so
                                    // either case hides the amount. The currency comes from the
                                    // debt r, not from the event; for example, currency "EUR" and
                                    // amount "50" render as "EUR 50".
                                    if (!e.isNull("amount")) {
                                        Text(
                                            "${r.optString("currency")} ${e.optString("amount")}",
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                                // Falls back to created_at when the event has no effective_date
                                // key.
                                Text(
                                    e.optString("effective_date", e.optString("created_at")),
                                    color = Color.Gray,
                                    fontSize = 10.sp
                                )
                                // A missing detail object, or a detail without message, yields an
                                // empty string. The note below is then skipped for empty or
                                // whitespace-only text.
                                val note = e.optJSONObject("detail")?.optString("message")
                                    .orEmpty()
                                if (note.isNotBlank()) {
                                    Text(note, fontSize = 11.sp)
                                }
                                // Confirmation is offered only while the case is open and the
                                // viewer is the plaintiff, and only on PAYMENT_DECLARED events.
                                if (open && plaintiff) {
                                    if (e.optString("event_type") == "PAYMENT_DECLARED") {
                                        // The button is disabled while busy is true, so a second
                                        // confirm cannot start during a pending request. The
                                        // request identifies the debt by r's debtId and the event
                                        // by its event_id.
                                        Button(enabled = !busy.value, onClick = {
                                            sendCitizenDebtRequest(scope, busy, error, message, debt, loading, entries, notices, mode, context, JSONObject()
                                                .put("operation", "confirm_payment")
                                                .put("debt_id", r.optString("debtId"))
                                                .put("event_id", e.optString("event_id")))
                                        }) { Text("Confirm payment") }
                                    }
                                }
                            }
                            // The divider follows every event, including the last one.
                            HorizontalDivider()
                        }
        }
}
