/*
 * Renders one punctuality report as a card inside a lazy list and, when the current user is the
 * respondent, offers an inline reply editor. The card reads its record from the given JSON list by
 * position, using opt accessors so that absent fields show as empty text or zero. The reply id,
 * draft text, busy flag, error text and report list are external MutableState holders passed in,
 * so every card drawn by one instance shares them. Sending the reply is handed to
 * ReplySubmitAction with those same holders and the onAction callback.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import kotlinx.coroutines.launch
import org.json.JSONObject

// Card for one punctuality report in the reports list; the respondent can reply to open reports.
internal class ItemContent(private val items: List<JSONObject>, private val coroutineScope: CoroutineScope, private val onAction: (String) -> Unit, private val replyIdState: MutableState<String>, private val replyState: MutableState<String>, private val busyState: MutableState<Boolean>, private val errorState: MutableState<String>, private val reportsState: MutableState<List<JSONObject>>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so items must still hold at least index + 1 records
        // when this item is composed.
        val report = items[index]
        // The current username is compared with the report's respondent without regard to case, so
        // "Alex" and "alex" count as the same user.
        val own = CitizenAccountSession.currentUsername().equals(report.optString("respondent_username"), true)
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = Color.White
        ) {
            Column(Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        "${report.optString("context_kind")} · ${report.optString("status")}",
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                    // A missing deduction renders as "−0", because optInt falls back to 0.
                    Text("−${report.optInt("proposed_deduction")}", color = Color(0xFFB42318), fontWeight = FontWeight.Bold)
                }
                Text(report.optString("commitment_reference"), fontSize = 13.sp)
                Text(
                    "Agreed ${report.optString("scheduled_at")} UTC · ${report.optInt("late_minutes")} min",
                    color = Color(0xFF667085),
                    fontSize = 11.sp
                )
                // The respondent sees who filed the report, and anyone else sees who is being
                // reported.
                Text(
                    if (own) "Reported by @${report.optString("reporter_username")}" else "Respondent @${report.optString("respondent_username")}",
                    fontSize = 11.sp
                )
                // Blank notes are skipped, so a note made only of spaces adds no line to the card.
                if (report.optString("response_note").isNotBlank()) {
                    Text("Response: ${report.optString("response_note")}", fontSize = 11.sp)
                }
                if (report.optString("review_note").isNotBlank()) {
                    Text("Review: ${report.optString("review_note")}", fontSize = 11.sp)
                }
                // Reply controls appear only for the respondent and only in these four statuses;
                // any other status shows the card with no buttons.
                if (own && setOf("FILED", "RESPONDED", "DEDUCTED", "UPHELD").contains(report.optString("status"))) {
                    // All cards share one reply id, so at most one editor is open at a time, and
                    // opening another card moves the editor there.
                    if (replyIdState.value == report.optString("report_id")) {
                        val reply = replyState.value
                        OutlinedTextField(
                            reply,
                            { replyState.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Response") },
                            minLines = 3
                        )
                        // The button stays disabled while a request is running or while the draft
                        // is shorter than 10 characters, so a 9-character draft cannot be sent.
                        Button(
                            // The draft and the id are cleared, closing the editor, only when the reply is recorded.
                            onClick = ReplySubmitAction(coroutineScope, busyState, errorState, replyIdState, replyState, onAction, reportsState),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busyState.value && replyState.value.length >= 10
                        ) { Text("Send reply") }
                    } else {
                        // The draft is prefilled with any existing response note, so an earlier
                        // reply can be edited rather than retyped.
                        OutlinedButton(
                            onClick = {
                                replyIdState.value = report.optString("report_id")
                                replyState.value = report.optString("response_note")
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Reply to @${report.optString("reporter_username")}") }
                    }
                }
            }
        }
    }
}
