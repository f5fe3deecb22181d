/*
 * Renders a report form whose field values, switches and submission flags all live in MutableState
 * objects owned by the caller. Only the dropdown's expanded flag is kept locally. Each text field
 * and switch writes straight back into its state, and the submit button's enabled flag is computed
 * from those same states on every recomposition. Pressing the button sets sendingState and then
 * launches submitCitizenIntegrityReport on the caller's scope with every state passed along. The
 * caller must keep these states across recompositions, or typed input is lost.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Report submission form of the citizen integrity screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportFormContent(
    scope: CoroutineScope,
    username: String,
    onAction: (String) -> Unit,
    typeState: MutableState<String>,
    subjectIdState: MutableState<String>,
    subjectLabelState: MutableState<String>,
    allegationState: MutableState<String>,
    anonymousState: MutableState<Boolean>,
    confidentialState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    reportsState: MutableState<List<CitizenIntegrityReport>>,
) {
    Column(Modifier.padding(16.dp)) {
        Text("Submit report", fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "A report starts review. It is not itself a finding of guilt.",
            fontSize = 12.sp,
            color = Color(0xFF667085),
        )
        Spacer(Modifier.height(14.dp))

        // Remembered here, so the menu's open flag survives recomposition but resets whenever the
        // form leaves composition; it is handed to TypeDropdownItems together with typeState.
        val expanded = remember { mutableStateOf(false) }
        // Any expand request toggles the current state
        ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = !expanded.value }) {
            TypeDropdownItems(typeState, expanded)
        }
        Spacer(Modifier.height(9.dp))
        // The subject ID is one of the two fields that must be non-blank before the button
        // enables.
        TalsadexTextField(
            subjectIdState.value,
            { subjectIdState.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Official, agency, or service ID") },
        )
        Spacer(Modifier.height(9.dp))
        // The public label is optional: canSubmit never reads it, so an empty label still allows
        // submission.
        TalsadexTextField(
            subjectLabelState.value,
            { subjectLabelState.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Name or public label") },
        )
        Spacer(Modifier.height(9.dp))
        // minLines = 5 keeps the allegation box at least five lines tall even when empty; this
        // field is also required for submit.
        TalsadexTextField(
            allegationState.value,
            { allegationState.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Specific allegation or request") },
            minLines = 5,
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // weight(1f) lets the text column take all width the switch does not use, which pins
            // each switch to the right edge.
            Column(Modifier.weight(1f)) {
                Text("Identity protected", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text("Restrict reporter identity in handling.", fontSize = 11.sp, color = Color(0xFF667085))
            }
            // The switches only flip their booleans; the values take effect when the states are
            // passed to submitCitizenIntegrityReport.
            Switch(checked = anonymousState.value, onCheckedChange = { anonymousState.value = it })
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("Confidential", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text("Limit report content to authorized handling.", fontSize = 11.sp, color = Color(0xFF667085))
            }
            Switch(checked = confidentialState.value, onCheckedChange = { confidentialState.value = it })
        }
        // Example: subject ID "A1" with allegation "   " gives isNotBlank false, so the button
        // stays disabled; once the allegation has text and nothing is sending, it enables.
        val canSubmit = subjectIdState.value.isNotBlank() && allegationState.value.isNotBlank() && !sendingState.value
        // sendingState is set to true before the coroutine starts, so the next recomposition
        // disables the button and blocks a second tap; nothing in this form sets it back to false.
        Button(
            onClick = {
                sendingState.value = true
                scope.launch {
                    submitCitizenIntegrityReport(
                        username = username,
                        typeState = typeState,
                        subjectIdState = subjectIdState,
                        subjectLabelState = subjectLabelState,
                        allegationState = allegationState,
                        anonymousState = anonymousState,
                        confidentialState = confidentialState,
                        onAction = onAction,
                        scope = scope,
                        loadingState = loadingState,
                        errorState = errorState,
                        reportsState = reportsState,
                        sendingState = sendingState,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) {
            // The label reads sendingState, so it updates while a submission is in flight.
            SubmitButtonLabel(sendingState)
        }
    }
}
