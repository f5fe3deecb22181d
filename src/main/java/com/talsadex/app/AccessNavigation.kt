/*
 * Shows either a traffic directions screen or a city search that ends in a map of the chosen
 * place. The search screen keeps the typed term, the found places, the chosen place, a busy flag
 * and an error message as remembered Compose state. The text field's search key and the button
 * both call search, which launches a coroutine on the screen's scope and fills either the results
 * or the error. Tapping a result moves it into the selection and clears the list, so the map then
 * takes the list's place.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun AccessMapSearchScreen(showDirections: Boolean) {
  // Returning here means the search state below is never remembered while directions are shown.
  if (showDirections) {
    TrafficDirectionsScreen()
    return
  }

  val scope = rememberCoroutineScope()
  val term = remember { mutableStateOf("") }
  val results = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  val selected = remember { mutableStateOf<JSONObject?>(null) }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf("") }

  Column(
    Modifier.fillMaxSize().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Search City", fontWeight = FontWeight.Bold, fontSize = 25.sp)
    // Each edit drops the chosen place and the old results, so no list or map stays on screen for
    // a term that no longer matches.
    OutlinedTextField(
      value = term.value,
      onValueChange = {
        term.value = it
        selected.value = null
        results.value = emptyList()
      },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("City") },
      placeholder = { Text("At least 3 letters") },
      leadingIcon = { Icon(Icons.Default.Search, null) },
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { search(scope, term, busy, error, results) }),
      singleLine = true,
      shape = RoundedCornerShape(14.dp),
    )
    // The enabled rule matches the guard in search, so the button cannot start a search that
    // search would refuse.
    Button(
      onClick = { search(scope, term, busy, error, results) },
      Modifier.fillMaxWidth(),
      enabled = term.value.trim().length >= 3 && !busy.value,
    ) {
      Icon(Icons.Default.Search, null)
      Spacer(Modifier.width(8.dp))
      Text(if (busy.value) "Searching…" else "Find City")
    }
    if (error.value.isNotBlank()) {
      Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    // Only the first eight places get a button, while the full list stays in results.
    results.value.take(8).forEach { place ->
      OutlinedButton(
        onClick = {
          selected.value = place
          results.value = emptyList()
        },
        Modifier.fillMaxWidth(),
      ) { Text(place.optString("display_name"), maxLines = 2) }
    }

    selected.value?.let { place ->
      Text(place.optString("name"), fontWeight = FontWeight.SemiBold)
      // org.json's optDouble gives NaN when lat or lon is missing, and optString gives an empty
      // name.
      TalsadexPlaceMap(place.optDouble("lat"), place.optDouble("lon"), place.optString("name"))
    }
    Text("MapLibre · © OpenStreetMap contributors", fontSize = 11.sp)
  }
}

/**
 * search reads and writes the screen's state holders directly, so results or error appear through
 * recomposition.
 */
private fun search(
  scope: kotlinx.coroutines.CoroutineScope,
  term: MutableState<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
  results: MutableState<List<JSONObject>>,
) {
  // The keyboard action is not disabled, so this check repeats the button's rule; "  ab " trims to
  // "ab", length 2, and returns.
  if (term.value.trim().length < 3 || busy.value) return
  scope.launch {
    busy.value = true
    error.value = ""
    // The term is trimmed again here, when the coroutine runs.
    runCatching { TalsadexPlaceSearch.cities(term.value.trim()) }
      .onSuccess { results.value = it }
      .onFailure { error.value = it.message.orEmpty() }
    // busy is reset after either outcome, so the button is enabled again after a failed search
    // too.
    busy.value = false
  }
}
