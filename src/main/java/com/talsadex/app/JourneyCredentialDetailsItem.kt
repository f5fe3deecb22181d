/*
 * Draws the header item of a credential list. It shows a title row with a refresh button, the
 * credential face built from the current JSON data, a status line, and an error text when a
 * message is set. Refresh only increments the shared reloadState counter, while data and message
 * are read from shared state that this item never writes.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class JourneyCredentialDetailsItem(
  private val type: JourneyPassType,
  private val onOpen: (Entry) -> Unit,
  private val status: String,
  private val reloadState: MutableIntState,
  private val dataState: MutableState<JSONObject?>,
  private val messageState: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1.0f) gives the title all row width left after the button, so the refresh icon sits
      // at the end.
      Text(
        text = type.title,
        modifier = Modifier.weight(1.0f),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
      )
      // Incrementing instead of setting a flag gives a new value on every tap (3 becomes 4, then
      // 5), so repeated refreshes each change the state.
      IconButton(
        onClick = { reloadState.intValue = reloadState.intValue + 1 },
        content = { Icon(Icons.Filled.Refresh, contentDescription = null) },
      )
    }
    Spacer(modifier = Modifier.height(10.dp))
    // Reading dataState.value here means this item recomposes when the shared data changes.
    JourneyCredentialFace(
      type,
      dataState.value,
      onOpen,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
      text = "Status · " + credentialLabel(status),
      fontSize = 13.sp,
    )
    // A message of only whitespace counts as no message, so no error line is shown.
    if (!messageState.value.isBlank()) {
      Text(
        text = messageState.value,
        color = MaterialTheme.colorScheme.error,
        fontSize = 12.sp,
      )
    }
  }
}
