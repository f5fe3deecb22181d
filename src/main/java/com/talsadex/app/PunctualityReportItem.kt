/*
 * Draws a white card in a lazy list where the user enters evidence for a punctuality report and
 * submits it. It keeps no state of its own. Each field reads and writes a MutableState owned by
 * the caller, so other parts of the form and the submission share the same values. The button
 * starts submitPunctualityReport in the given scope and passes it every form holder along with the
 * busy, error, success, reports, tab and onAction values.
 */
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

/**
 * Extends LazyItemScope, so it can only be called as an item of a lazy list. The kind, tab,
 * reports and onAction parameters are not read here; they are only passed on to the submission.
 * Because every value comes from MutableState, any edit recomposes the card and updates the
 * button's enabled state.
 */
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
            // Edits write straight into evidenceRef. The button stays disabled while this value is
            // blank, and a value of only spaces counts as blank because the check uses isNotBlank.
            OutlinedTextField(
                evidenceRef.value,
                { evidenceRef.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Evidence reference") })
            // With minLines = 3 the field is at least three rows tall. Its value has the same
            // non-blank requirement as the reference field.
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
            // during the request and no text from an earlier attempt remains; the filing clears busy.
            Button(
                onClick = {
                    busy.value = true
                    error.value = ""
                    success.value = ""
                    scope.launch { submitPunctualityReport(username, kind, reference, scheduled, arrived, noShow, evidenceRef, evidenceNote, onAction, success, tab, scope, busy, reports, error) }
                },
                Modifier.fillMaxWidth(),
                // Every required field must be filled; the arrival record is optional for a no-show.
                enabled = !busy.value && username.value.isNotBlank() && reference.value.isNotBlank() && scheduled.value.isNotBlank() && (noShow.value || arrived.value.isNotBlank()) && evidenceRef.value.isNotBlank() && evidenceNote.value.isNotBlank()
            ) { Text(if (busy.value) "Submitting…" else "Submit report") }
        }
    }
}
