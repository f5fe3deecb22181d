/*
 * Shows a report form inside a lazy list item, with a scrolling row of chips to pick one type,
 * plus title, description and place fields. All values live in MutableState objects supplied by
 * the caller, who keeps them across recompositions. Submit launches a coroutine on the given scope
 * that sends the report, saves the returned receipt token and case id to SharedPreferences, clears
 * title and description, and calls onDone. On failure, the error message becomes the status line
 * under the button.
 */
package com.talsadex.app

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PersonalEssentialsReportItemContent(
  private val scope: CoroutineScope,
  private val prefs: SharedPreferences,
  private val onDone: () -> Unit,
  private val types: List<String>,
  private val typeState: MutableState<String>,
  private val titleState: MutableState<String>,
  private val descState: MutableState<String>,
  private val placeState: MutableState<String>,
  private val msgState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
      Text(text = "Type", fontSize = 11.sp)

      val scrollState = rememberScrollState()
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
          modifier = Modifier.horizontalScroll(scrollState)) {
        for (t: String in types) {
          // A chip is selected when its string equals the current type, so duplicate entries in
          // types would all show as selected.
          val selected: Boolean = typeState.value == t
          FilterChip(selected = selected, onClick = { typeState.value = t }, label = { Text(text = t) })
        }
      }

      OutlinedTextField(value = titleState.value, onValueChange = { titleState.value = it },
          modifier = Modifier.fillMaxWidth(), label = { Text("Title") })

      // Description field starts with room for several lines.
      OutlinedTextField(value = descState.value, onValueChange = { descState.value = it },
          modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, minLines = 4)

      OutlinedTextField(value = placeState.value, onValueChange = { placeState.value = it },
          modifier = Modifier.fillMaxWidth(), label = { Text("Place") })

      // Only title and description are required, so type and place may be empty, and a title of
      // only spaces keeps the button disabled.
      val enabled: Boolean = !titleState.value.isBlank() && !descState.value.isBlank()

      val submit: () -> Unit = {
        scope.launch {
          msgState.value = "Submitting\u2026"
          // runCatching turns any exception from report into a failed Result instead of ending the
          // coroutine.
          val result: Result<org.json.JSONObject> = runCatching {
            CitizenPersonalEssentialsApi.report(typeState.value, titleState.value,
                descState.value, placeState.value)
          }
          if (result.isSuccess) {
            val j = result.getOrThrow()
            val receiptToken: String = j.optString("receiptToken")
            // optString yields an empty string for a missing key, and these entries overwrite any
            // previously saved receipt and case.
            prefs.edit().putString("receipt", receiptToken).putString("case", j.optString("caseId")).apply()
            msgState.value = "Report received \u00b7 Case " + j.optString("caseId")
            // Type and place are kept for the next report.
            titleState.value = ""
            descState.value = ""
            onDone()
          }
          val error: Throwable? = result.exceptionOrNull()
          // If the exception has no message, msgState becomes null and the status text disappears.
          if (error != null) {
            msgState.value = error.message
          }
        }
      }
      Button(onClick = submit, modifier = Modifier.padding(top = 8.dp),
          enabled = enabled, content = { Text("Submit") })

      val msg: String? = msgState.value
      if (msg != null) {
        Text(text = msg, fontSize = 12.sp)
      }
    }
}
