/*
 * Renders a country picker and, once a country code is set, three shortcut buttons for
 * stream-related reports. Every field is a MutableState owned by the caller, so this section reads
 * and writes shared values, and any change made here recomposes whatever else observes them.
 * Typing in the field or pressing the picker button clears the chosen code, violation, police
 * offense and both loaded lists, then opens the menu. Choosing a country from the menu sets the
 * code and closes the menu, which reveals the report buttons.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; the scope and list state are only forwarded to openExactReport
 * together with the other holders.
 */
internal class LocationSection(
  private val scope: CoroutineScope,
  private val reportListState: LazyListState,
  private val countryInput: MutableState<String>,
  private val countryMenu: MutableState<Boolean>,
  private val countryCode: MutableState<String>,
  private val violation: MutableState<ReportViolation?>,
  private val selectedPolice: MutableState<PoliceOffense?>,
  private val violations: MutableState<List<ReportViolation>>,
  private val policeOffenses: MutableState<List<PoliceOffense>>,
  private val countries: MutableState<List<ReportCountry>>,
  private val incidentLocation: MutableState<String>,
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val violationQuery: MutableState<String>,
  private val allegedLevel: MutableState<Int>,
  private val offenseStageBasis: MutableState<String>,
  private val repeatedDeliberate: MutableState<Boolean>
) {
  @Composable
  fun Content() {
        // All children stack vertically in a full-width column, with 8 dp between them.
        Column(
          Modifier.fillMaxWidth().padding(14.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          Text("Where did it happen?", fontWeight = FontWeight.SemiBold)
          // Each keystroke empties countryCode, so a country chosen earlier stops counting as soon
          // as the text is edited, and the report buttons disappear until a new country is picked.
          OutlinedTextField(
            value = countryInput.value,
            onValueChange = {
              countryInput.value = it
              countryMenu.value = true
              countryCode.value = ""; violation.value = null; selectedPolice.value = null; violations.value = emptyList(); policeOffenses.value = emptyList()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Country / jurisdiction") },
            placeholder = { Text("Search country, code or currency") },
            singleLine = true
          )
          // This button also empties the input, so the reopened menu is unfiltered and shows the
          // first 12 countries in list order. Its label reads "Choose country" while the code is
          // blank, or "Country: CL" once the code CL is set.
          OutlinedButton(onClick = {
            countryCode.value = ""; countryInput.value = ""; countryMenu.value = true; violation.value = null; selectedPolice.value = null; violations.value = emptyList(); policeOffenses.value = emptyList()
          }, Modifier.fillMaxWidth()) { Text(if (countryCode.value.isBlank()) "Choose country" else "Country: ${countryCode.value}") }
          // Matching ignores case, and a blank input matches every country.
          if (countryMenu.value) {
            // At most 12 countries whose name or code matches the input
            val filteredCountries = countries.value.filter { countryInput.value.isBlank() || it.name.contains(countryInput.value, true) || it.code.contains(countryInput.value, true) }.take(12)
            // A pick stores a display string such as "Chile (CL) · CLP" as the input text. It
            // clears the incident location and the error, but it leaves selectedPolice and
            // policeOffenses untouched.
            filteredCountries.forEach { country ->
              TextButton(onClick = {
                countryCode.value = country.code; countryInput.value = "${country.name} (${country.code}) · ${country.currency}"; countryMenu.value = false
                incidentLocation.value = ""; violation.value = null; violations.value = emptyList(); error.value = null
              }, Modifier.fillMaxWidth()) { Text("${country.name} (${country.code}) · ${country.currency}") }
            }
          }
          if (countryCode.value.isNotBlank()) Text("Reports use the applicable country rules and its local currency.", fontSize = 12.sp)
          // The note above and this block share the same condition, so both appear or hide
          // together.
          if (countryCode.value.isNotBlank()) {
            Text("Stream sniping", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Report the person exploiting a livestream to follow, track, threaten or harass a streamer. Include the stream URL, timestamps, clips or match/lobby IDs when relevant. Stream participation alone is not an offense.", fontSize = 12.sp)
            // These three buttons are identical apart from their label and the fixed report code
            // passed as the last argument to openExactReport, alongside every shared state holder.
            OutlinedButton(onClick = { openExactReport(scope, countryCode, error, busy, selectedPolice, violation, violations, violationQuery, allegedLevel, offenseStageBasis, repeatedDeliberate, reportListState, "P-RPT0299") }, Modifier.fillMaxWidth()) { Text("Stream exploitation, stalking or harassment (P-RPT0299)") }
            OutlinedButton(onClick = { openExactReport(scope, countryCode, error, busy, selectedPolice, violation, violations, violationQuery, allegedLevel, offenseStageBasis, repeatedDeliberate, reportListState, "P-RPT0305") }, Modifier.fillMaxWidth()) { Text("Stream doxxing or personal information publication (P-RPT0305)") }
            OutlinedButton(onClick = { openExactReport(scope, countryCode, error, busy, selectedPolice, violation, violations, violationQuery, allegedLevel, offenseStageBasis, repeatedDeliberate, reportListState, "P-RPT0272") }, Modifier.fillMaxWidth()) { Text("Sexual exploitation or grooming through streams (P-RPT0272)") }
          }
        }
  }
}
