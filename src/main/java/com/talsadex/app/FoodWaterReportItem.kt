/*
 * Builds a report form inside a lazy list item. A scrolling row of chips picks the type, three
 * text fields hold the title, description and place, and a button submits. Every value lives in a
 * MutableState that the caller owns, so the caller can read or reset it. Submit launches
 * submitFoodWaterReport on the given scope with these states, prefs and onDone. Any message it
 * sets in msgState shows below the button.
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

@Composable
fun LazyItemScope.FoodWaterReportItem(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    onDone: () -> Unit,
    types: List<String>,
    typeState: MutableState<String>,
    titleState: MutableState<String>,
    descState: MutableState<String>,
    placeState: MutableState<String>,
    msgState: MutableState<String?>,
) {
    Text("Type", fontSize = 11.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // A chip shows as selected only when typeState equals its string exactly. If types holds
        // duplicate strings, all of them show as selected together.
        types.forEach { t ->
            FilterChip(selected = typeState.value == t, onClick = { typeState.value = t }, label = { Text(t) })
        }
    }
    OutlinedTextField(titleState.value, { titleState.value = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(descState.value, { descState.value = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth(), minLines = 4)
    OutlinedTextField(placeState.value, { placeState.value = it }, label = { Text("Place / address") }, modifier = Modifier.fillMaxWidth())
    // Enabled only when the title and description contain non-whitespace text. Type and place are
    // not checked, so a blank type or place can still be submitted.
    Button(
        onClick = { scope.launch { submitFoodWaterReport(msgState, typeState, titleState, descState, placeState, prefs, onDone) } },
        enabled = titleState.value.isNotBlank() && descState.value.isNotBlank(),
        modifier = Modifier.padding(top = 8.dp),
    ) { Text("Submit report") }
    msgState.value?.let { Text(it, fontSize = 12.sp) }
}
