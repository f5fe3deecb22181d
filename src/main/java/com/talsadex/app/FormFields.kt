/*
 * Renders the report form as a lazy list item: four text fields bound to caller-owned MutableState
 * holders, a submit button and a status line. Submitting launches a coroutine on the caller's
 * scope. It builds a JSON body from the current state values and passes it to
 * CitizenEnvironmentApi.report. On success it saves the receipt token and case id to
 * SharedPreferences. Progress and error text go into msg.
 */
package com.talsadex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Report form fields, submit button and status message. */
@Composable
fun LazyItemScope.FormFields(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    onDone: () -> Unit,
    title: MutableState<String>,
    desc: MutableState<String>,
    place: MutableState<String>,
    animal: MutableState<String>,
    msg: MutableState<String?>,
    type: MutableState<String>,
) {
    OutlinedTextField(
        value = title.value, onValueChange = { title.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Title") },
    )
    OutlinedTextField(
        value = desc.value, onValueChange = { desc.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Description") },
        minLines = 4,
    )
    OutlinedTextField(
        value = place.value, onValueChange = { place.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Place ID") },
    )
    OutlinedTextField(
        value = animal.value, onValueChange = { animal.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Animal ID") },
    )
    // Submit stays disabled until both title and description hold a non-whitespace character;
    // place and animal IDs may be empty, so a title of "Spill" with a blank description keeps ok
    // false.
    val ok = title.value.isNotBlank() && desc.value.isNotBlank()
    // The lambda is rebuilt only when scope, prefs or onDone change; it still sends current input
    // because it reads the MutableState holders when it runs.
    val cb: () -> Unit = remember(scope, prefs, onDone) {
        {
            scope.launch {
                msg.value = "Submitting…"
                val body = JSONObject()
                    .put("report_type", type.value)
                    .put("title", title.value)
                    .put("description", desc.value)
                    .put("place_id", place.value)
                    .put("animal_id", animal.value)
                val r = runCatching {
                    CitizenEnvironmentApi.report(body)
                }
                r.onSuccess { j ->
                    prefs.edit()
                        .putString("receipt", j.optString("receiptToken"))
                        .putString("case", j.optString("caseId")).apply()
                    msg.value = "Report received · Case ${j.optString("caseId")}"
                    // Only title and description are cleared, so place, animal and type carry over
                    // to the next report.
                    title.value = ""; desc.value = ""; onDone()
                }
                // On failure the status shows the exception message; a null message hides the
                // status text.
                r.exceptionOrNull()?.let { msg.value = it.message }
            }
        }
    }
    Button(onClick = cb, modifier = Modifier.padding(top = 8.dp), enabled = ok) { Text("Submit") }
    msg.value?.let { Text(it, fontSize = 12.sp) }
}
