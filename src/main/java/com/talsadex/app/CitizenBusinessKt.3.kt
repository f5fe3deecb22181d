/*
 * Builds a Compose screen that authorizes a professional on one business. Two remembered text
 * states hold the subject ID and a comma-separated scope list, and the button turns them into a
 * JSON payload handed to the caller's onSave. Small private helpers read those states, and another
 * turns a numeric JSON field into seed text.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Positive numbers become the field's seed text; zero, negatives and missing keys leave it empty.
internal fun seedValue(json: JSONObject, key: String): String {
    // optDouble falls back to 0.0 when the key is absent, so a missing key takes the empty branch.
    // A value is formatted as a Double, so 12.5 gives "12.5" and 3 gives "3.0".
    val value = json.optDouble(key, 0.0)
    return if (value > 0.0) value.toString() else ""
}

// Readers for the application editor's text fields.
private fun readApplicationText1(state: MutableState<String>): String = state.value

private fun readApplicationText2(state: MutableState<String>): String = state.value

private fun readApplicationText3(state: MutableState<String>): String = state.value

private fun readApplicationText4(state: MutableState<String>): String = state.value

private fun readApplicationText5(state: MutableState<String>): String = state.value

private fun readApplicationText6(state: MutableState<String>): String = state.value

private fun readApplicationText7(state: MutableState<String>): String = state.value

private fun readApplicationText8(state: MutableState<String>): String = state.value

private fun readApplicationText9(state: MutableState<String>): String = state.value

private fun readApplicationText10(state: MutableState<String>): String = state.value

private fun readApplicationText11(state: MutableState<String>): String = state.value

private fun readApplicationText12(state: MutableState<String>): String = state.value

private fun readApplicationText13(state: MutableState<String>): String = state.value

private fun readApplicationText14(state: MutableState<String>): String = state.value

@Composable
internal fun BusinessAuthorizeEditor(business: CitizenBusiness?, onBack: () -> Unit, onSave: (JSONObject) -> Unit) {
    // With no business selected, the screen shows only a message and returns before any state is
    // remembered.
    if (business == null) {
        BusinessEmpty("Select a business first.")
        return
    }
    // remember keeps the typed values across recompositions. The scope starts as VIEW,APPLY, so
    // saving without edits grants those two scopes.
    val professional = remember { mutableStateOf("") }
    val scope = remember { mutableStateOf("VIEW,APPLY") }
    BusinessEditorScaffold("Authorize professional · ${business.legalName}", onBack) {
        TalsadexTextField(
            readIdText(professional),
            { setIdFromInput(professional, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Professional subject ID") }
        )
        TalsadexTextField(
            readScopeText(scope),
            { setScopeFromInput(scope, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Scopes (comma-separated)") }
        )
        Text(
            "Examples: VIEW, EDIT, APPLY, PAY, DELEGATE. Authorization is scoped to this business.",
            color = Color.Gray,
            fontSize = 11.sp
        )
        // Scopes are split on commas, trimmed, upper-cased and stripped of blanks, so " view, ,pay
        // " becomes ["VIEW","PAY"]. Repeats are kept, so "view,VIEW" sends VIEW twice. The ID is
        // sent as typed. Only a blank ID disables the button, so an empty scope array can still be
        // saved.
        Button(
            onClick = {
                val scopesJson = JSONArray()
                readScopeText(scope).split(",").map { it.trim().uppercase() }.filter { it.isNotBlank() }.forEach(scopesJson::put)
                onSave(
                    JSONObject()
                        .put("business_id", business.id)
                        .put("professional_subject_id", readIdText(professional))
                        .put("scope", scopesJson)
                )
            },
            enabled = readIdText(professional).isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Authorize") }
        )
    }
}

/**
 * The button's enabled flag reads the ID through this helper during composition, so it is
 * recomputed whenever that state changes.
 */
private fun readIdText(state: MutableState<String>): String = state.value

private fun readScopeText(state: MutableState<String>): String = state.value

private fun setIdFromInput(state: MutableState<String>, value: String) { state.value = value }

private fun setScopeFromInput(state: MutableState<String>, value: String) { state.value = value }
