/*
 * Renders a form for creating a household asset request and hands submission to
 * citizenManageAssetsSubmit on a coroutine. Every form value lives in a MutableState supplied by
 * the caller, so this class only reads and writes those states, and each edit triggers
 * recomposition of the form. The request type and primary contribution come from fixed chip lists,
 * and text fields fill the rest. Submit launches the submit function in the given scope with all
 * states, including loading, assets and requests, which the form itself never reads.
 */
package com.talsadex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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

/**
 * Holds only references to caller-owned states, so the caller decides how they are remembered.
 * submittingState both guards against repeated launches and switches the button label. errorState
 * and successState are forwarded to the submit function but never displayed here.
 */
internal class CitizenManageAssetsLambda(
    private val username: String,
    private val scope: CoroutineScope,
    private val typeState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val jurisdictionState: MutableState<String>,
    private val modeState: MutableState<String>,
    private val termsState: MutableState<String>,
    private val agreementState: MutableState<String>,
    private val evidenceState: MutableState<String>,
    private val outcomeState: MutableState<String>,
    private val submittingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val successState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val assetsState: MutableState<List<CitizenHouseholdAsset>>,
    private val requestsState: MutableState<List<CitizenAssetRequest>>,
) {
    /**
     * As an operator, the instance is called like a composable function, for example lambda()
     * inside a parent composable.
     */
    @Composable
    operator fun invoke() {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(space = 10.dp)) {
                Text("Create asset request", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                Text(
                    "Property officials review requests against registered ownership, signed agreements and contribution evidence.",
                    fontSize = 12.sp,
                    color = Color(0xFF475467),
                )
                // rememberScrollState(0) starts the row at its left edge and keeps the scroll
                // offset across recompositions, so a chip list wider than the screen stays
                // reachable.
                Row(Modifier.horizontalScroll(rememberScrollState(0)), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip shows as selected only when typeState equals its exact string. If
                    // typeState holds any other value, including an empty string, no chip is
                    // highlighted.
                    listOf("PARTNER_HOME", "REGISTER_ASSET", "REVIEW_EQUITY", "RECORD_CONTRIBUTION", "CORRECT_RECORD").forEach { option ->
                        val selected = typeState.value == option
                        FilterChip(
                            selected = selected,
                            onClick = {
                                typeState.value = option
                            },
                            label = { androidx.compose.material3.Text(option) },
                        )
                    }
                }
                // singleLine keeps the label free of line breaks.
                OutlinedTextField(
                    value = labelState.value,
                    onValueChange = { labelState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { androidx.compose.material3.Text("Property/asset label") },
                    singleLine = true,
                )
                // Each keystroke is stored uppercased, so typing "abc" stores and shows "ABC".
                OutlinedTextField(
                    value = jurisdictionState.value,
                    onValueChange = { jurisdictionState.value = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { androidx.compose.material3.Text("Municipality code") },
                    placeholder = { androidx.compose.material3.Text("Code") },
                    singleLine = true,
                )
                Text("Primary contribution", fontWeight = FontWeight.Medium, fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState(0)), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Uses the same exact-string selection as the request type chips. modeState is
                    // not part of the button's enabled check either.
                    listOf("DOMESTIC", "CARE", "FINANCIAL", "MIXED", "OTHER").forEach { option ->
                        val selected = modeState.value == option
                        FilterChip(
                            selected = selected,
                            onClick = {
                                modeState.value = option
                            },
                            label = { androidx.compose.material3.Text(option) },
                        )
                    }
                }
                // The field starts three lines tall and grows to six lines. Longer text scrolls
                // inside the field.
                OutlinedTextField(
                    value = termsState.value,
                    onValueChange = { termsState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 6,
                    minLines = 3,
                    label = { androidx.compose.material3.Text("Contribution terms") },
                )
                OutlinedTextField(
                    value = agreementState.value,
                    onValueChange = { agreementState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { androidx.compose.material3.Text("Signed agreement reference") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = evidenceState.value,
                    onValueChange = { evidenceState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { androidx.compose.material3.Text("Evidence cache reference") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = outcomeState.value,
                    onValueChange = { outcomeState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5,
                    minLines = 2,
                    label = { androidx.compose.material3.Text("Requested outcome") },
                )
                // The button needs a non-blank username and six non-blank text fields. Whitespace
                // counts as blank, so a field holding "  " keeps the button disabled. Type and
                // mode are not checked, so either can be submitted with whatever value it holds.
                Button(
                    onClick = {
                        if (!submittingState.value) {
                            // The flag check repeats part of the enabled condition for a click
                            // that arrives before recomposition disables the button. This code
                            // never sets submittingState itself, so the guard only blocks a launch
                            // once something else sets it.
                            scope.launch {
                                // Passing MutableState objects rather than plain values lets the
                                // suspend function read and write the shared state after the
                                // click. For example, once submittingState becomes true, the
                                // button is disabled and its label changes to "Submitting...".
                                citizenManageAssetsSubmit(
                                    submitting = submittingState,
                                    error = errorState,
                                    success = successState,
                                    username = username,
                                    type = typeState,
                                    label = labelState,
                                    jurisdiction = jurisdictionState,
                                    mode = modeState,
                                    terms = termsState,
                                    agreement = agreementState,
                                    evidence = evidenceState,
                                    outcome = outcomeState,
                                    loading = loadingState,
                                    assets = assetsState,
                                    requests = requestsState,
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submittingState.value &&
                        username.isNotBlank() &&
                        labelState.value.isNotBlank() &&
                        jurisdictionState.value.isNotBlank() &&
                        termsState.value.isNotBlank() &&
                        agreementState.value.isNotBlank() &&
                        evidenceState.value.isNotBlank() &&
                        outcomeState.value.isNotBlank(),
                    content = { androidx.compose.material3.Text(if (submittingState.value) "Submitting..." else "Submit") },
                )
            }
    }
}
