package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PunctualityReportItem(
    username: MutableState<String>,
    kind: MutableState<String>,
    reference: MutableState<String>,
    scheduled: MutableState<String>,
    arrived: MutableState<String>,
    noShow: MutableState<Boolean>,
    evidenceRef: MutableState<String>,
    evidenceNote: MutableState<String>,
    tab: MutableState<Int>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    success: MutableState<String>,
    reports: MutableState<List<JSONObject>>,
    onAction: (String) -> Unit,
    scope: CoroutineScope
) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text("Supporting records", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                evidenceRef.value,
                { evidenceRef.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Evidence reference") })
            OutlinedTextField(
                evidenceNote.value,
                { evidenceNote.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Evidence summary") },
                minLines = 3
            )
            Text(
                "A report does not deduct points. The respondent may reply, and an authorized reviewer checks the evidence.",
                color = Color(0xFF667085),
                fontSize = 11.sp
            )
            // Busy is set and old messages are cleared before launching, so the button is disabled
            // during the request and no text from an earlier attempt remains.
            Button(
                onClick = {
                    busy.value = true
                    error.value = ""
                    success.value = ""
                    scope.launch {
                        // Any exception thrown inside becomes a failure result, and also clears
                        // busy on both paths, so the button is enabled again.
                        runCatching {
                            val body = JSONObject().apply {
                                put("targetUsernameNormalized", username.value)
                                put("category", kind.value)
                                put("scheduledBookingId", reference.value)
                                put("scheduledPortsBlobSasUrl", scheduled.value)
                                // For a no-show, the arrival URL is sent as an explicit JSON null,
                                // so leftover text in the arrival field is ignored but the key
                                // still appears in the payload.
                                put(
                                    "arrivedPortsBlobSasUrl",
                                    if (noShow.value) JSONObject.NULL else arrived.value
                                )
                                put("noShowDeclaration", noShow.value)
                                put("evidenceReference", evidenceRef.value)
                                put("evidenceSummary", evidenceNote.value)
                                // The reporter URL is always sent as null.
                                put("reporterPortsBlobSasUrl", JSONObject.NULL)
                            }
                            // This runs before the success updates; if it throws, onFailure shows
                            // the message and the success text, tab and report list stay
                            // unchanged.
                            onAction("report_punctuality")
                            success.value =
                                "Submitted as a report for authorized review. No automatic penalty has been applied."
                            tab.value = 1
                            // Re-parsing body makes a separate object, so adding "status" leaves
                            // body unchanged; the new entry goes at the end of the list marked
                            // pending.
                            reports.value =
                                reports.value + JSONObject(body.toString()).put("status", "pending")
                        }.onFailure { error.value = it.message ?: "Report could not be submitted." }
                            .also { busy.value = false }
                    }
                },
                Modifier.fillMaxWidth(),
                // Every required field must be filled; the arrival record is optional for a no-show.
                enabled = !busy.value && username.value.isNotBlank() && reference.value.isNotBlank() && scheduled.value.isNotBlank() && (noShow.value || arrived.value.isNotBlank()) && evidenceRef.value.isNotBlank() && evidenceNote.value.isNotBlank()
            ) { Text(if (busy.value) "Submitting…" else "Submit report") }
        }
    }
}
