/*
 * Provides a reusable picker for the business screens and many one-line helpers that write a value
 * into a Compose state holder. BusinessSimpleDropdown keeps only its own open/closed flag; the
 * chosen value stays with the caller, who receives picks through onChange and passes the current
 * value back in. Each helper assigns its argument to the MutableState, MutableIntState or
 * MutableDoubleState it is given, which makes Compose recompose the composables that read that
 * state. The helpers share no state with each other, and call order matters only in that the last
 * write to a holder wins.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// This file holds part of the citizen business screens: a dropdown composable and a
// set of small state-setting helpers used by the business screens.

@Composable
internal fun BusinessSimpleDropdown(label: String, value: String, options: List<String>, onChange: (String) -> Unit) {
    // Remembered per call site, so the menu stays open or closed across recompositions but starts
    // closed again if the dropdown leaves and re-enters composition.
    var open by remember { mutableStateOf(false) }
    // The small gray label sits above the current value, and a blank value (empty or whitespace
    // only, such as "  ") shows the "General / none" placeholder instead. The placeholder is
    // display text only and is never passed to onChange unless it also appears in options.
    Box { OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(label, fontSize = 9.sp, color = Color.Gray); Text(value.ifBlank { "General / none" }) } }
        // distinct() removes repeated strings and keeps first-seen order, so ["Retail", "Food",
        // "Retail"] gives two items. A pick calls onChange and then closes the menu, and the
        // button text changes only when the caller passes the new value back in. Dismissing the
        // menu closes it without calling onChange.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) { options.distinct().forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { onChange(option); open = false }) } }
    }
}

/**
 * Replaces the held JSONObject. If the holder uses mutableStateOf's default equality policy,
 * writing back the same instance after editing it in place counts as no change, so a new object is
 * needed to trigger recomposition.
 */
private fun setBusinessMSMEScreenState5(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun setBusinessMSMEScreenState11(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes through intValue, so the Int is stored without boxing.
 */
internal fun setBusinessMSMEScreenState14(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Same replace-the-object rule as the JSONObject setter above.
 */
internal fun setBusinessMSMEScreenState17(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

/**
 * The expense dialog setters each overwrite one text field state, and the caller decides which
 * field each one is bound to.
 */
private fun setBusinessExpenseDialogState60(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessExpenseDialogState63(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessExpenseDialogState66(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessExpenseDialogState69(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessExpenseDialogState72(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessExpenseDialogState75(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessExpenseDialogState78(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Swaps the whole workspace object. Readers recompose against the new instance rather than seeing
 * field-level changes.
 */
private fun setCitizenBusinessScreenState83(state: MutableState<CitizenBusinessWorkspace>, value: CitizenBusinessWorkspace) {
    state.value = value
}

/**
 * Replaces the directory list as one value, and an empty list is stored as-is.
 */
private fun setCitizenBusinessScreenState86(state: MutableState<List<CitizenBusinessDirectoryItem>>, value: List<CitizenBusinessDirectoryItem>) {
    state.value = value
}

internal fun setCitizenBusinessScreenState92(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCitizenBusinessScreenState95(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setCitizenBusinessScreenState98(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCitizenBusinessScreenState101(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * null is accepted and clears the selected plan.
 */
internal fun setCitizenBusinessScreenState104(state: MutableState<CitizenBusinessPlan?>, value: CitizenBusinessPlan?) {
    state.value = value
}

/**
 * Writes through doubleValue, so the Double is stored without boxing.
 */
internal fun setCitizenBusinessScreenState107(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

/**
 * null is accepted and clears the held business.
 */
private fun setCitizenBusinessScreenState110(state: MutableState<CitizenBusiness?>, value: CitizenBusiness?) {
    state.value = value
}

/**
 * null is accepted and clears the held JSON, so readers must handle the empty case.
 */
internal fun setCitizenBusinessScreenState113(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

/**
 * Replaces the public profile JSON. The same in-place-edit caveat applies as for the MSME JSON
 * setters.
 */
internal fun setBusinessPublicProfileScreenState169(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun setBusinessPublicProfileScreenState172(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setBusinessPublicProfileScreenState175(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessPublicProfileScreenState181(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessPublicProfileScreenState184(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The plan explorer setters overwrite one string state each, with no trimming or validation.
 */
private fun setBusinessPlanExplorerState228(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessPlanExplorerState231(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The create editor setters store raw text as typed, and an empty string is kept rather than
 * turned into null.
 */
private fun setBusinessCreateEditorState236(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessCreateEditorState239(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessCreateEditorState242(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessCreateEditorState245(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessCreateEditorState248(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessCreateEditorState251(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The application editor setters each hold one form field as raw text. Any parsing or checking of
 * these strings happens wherever the values are later read.
 */
private fun setBusinessApplicationEditorState260(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState263(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState266(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState269(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState272(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState275(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState278(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState281(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState284(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState287(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState290(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState293(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState296(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessApplicationEditorState299(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The authorize editor setters overwrite one string state each, and the last write wins.
 */
private fun setBusinessAuthorizeEditorState306(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusinessAuthorizeEditorState309(state: MutableState<String>, value: String) {
    state.value = value
}
