/*
 * Lazy-list item that shows the "stateId" section of a shared JSON payload in a rounded white
 * card, with a full-width button below it that reports a fixed Entry to the caller's onOpen
 * callback.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class JourneyCredentialShowIdItem(
    private val onOpen: (Entry) -> Unit,
    private val dataState: MutableState<JSONObject?>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading dataState.value during composition makes this item recompose whenever the
        // payload is replaced.
        val data = dataState.value
        // This is null when no payload is loaded yet or the payload has no "stateId" object, and
        // it is passed on as null in that case.
        val stateId = data?.optJSONObject("stateId")
        Surface(
            shape = RoundedCornerShape(15.dp),
            color = Color.White
        ) {JourneyCredentialDetailsFacts(stateId)()}
        Spacer(Modifier.height(10.dp))
        // The click lambda is rebuilt only when a different onOpen is supplied, and every click
        // sends the same Entry.
        val onClick = remember(onOpen) {{ onOpen(Entry( "Show ID", "Government identification wallet", Icons.Default.Badge)) }}
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {Text("Wallet credential shown")}
    }
}
