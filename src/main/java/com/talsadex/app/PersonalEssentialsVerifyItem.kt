/*
 * Renders a search field, a Verify button and a status line as lazy-list content. The caller owns
 * the three MutableState holders: q holds the query, state holds a progress or error message, and
 * result receives the JSONObject from CitizenPersonalEssentialsApi.verify. Pressing the button
 * launches the call in the given scope.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun LazyItemScope.verifyItem(
    q: MutableState<String>,
    state: MutableState<String?>,
    result: MutableState<JSONObject?>,
    scope: CoroutineScope,
) {
    OutlinedTextField(
        value = q.value,
        onValueChange = { q.value = it },
        modifier =
            Modifier
                .fillMaxWidth(),
        label = { Text("Search") },
    )
    Button(
        onClick = {
            scope.launch {
                // Set before the call so the status line shows progress while verify runs; a
                // successful call clears it.
                state.value = "Checking…"
                try {
                    val r = CitizenPersonalEssentialsApi.verify(q.value)
                    result.value = r
                    state.value = null
                } catch (e: Throwable) {
                    // A failure leaves result unchanged and shows the exception message; if that
                    // message is null, the status line disappears.
                    state.value = e.message
                }
            }
        },
        enabled = q.value.isNotBlank(),
        modifier = Modifier.padding(top = 8.dp),
    ) { Text("Verify") }
    state.value?.let { Text(it, fontSize = 12.sp) }
}
