/*
 * Renders a Compose panel from a journey JSON object. It lists transport providers, each with
 * buttons to open the provider's app through a URL intent or to start adding a card, and then
 * lists saved external cards, each with a remove action. Picking a provider opens a dialog that
 * collects the card's last four digits and an optional nickname. Add and remove requests go
 * through JourneyCredentialApi.external in a coroutine. On success the panel calls onChanged, on
 * failure it shows the exception message, and a shared busy flag stops a second request from
 * starting while one is running.
 */
package com.talsadex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsTransit
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not JSON objects are dropped, since
 * optJSONObject returns null for them. For example, an array of an object, the number 5 and
 * another object yields two objects.
 */
private fun externalObjects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList()
    else (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }

@Composable
fun JourneyExternalPassManager(journey: JSONObject?, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the provider whose add dialog is open, and null means no dialog is shown.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var lastFour by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // One flag covers both add and remove, so while either request runs, every Remove button and
    // the dialog's Save and Cancel buttons are disabled.
    var busy by remember { mutableStateOf(false) }
    // Holds the error text shown under the lists, and it is cleared each time a request starts.
    var notice by remember { mutableStateOf("") }

    // Both lists are rebuilt on every recomposition from the journey object, so a null journey or
    // a missing key leaves that section empty.
    val externalCards = externalObjects(journey?.optJSONArray("externalPasses"))
    val providers = externalObjects(journey?.optJSONArray("providers"))

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Transport providers", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        // The icon and region label are chosen by comparing the provider code with "BEEP", and any
        // other code is labelled Hong Kong.
        providers.forEach { provider ->
            val code = provider.optString("code")
            // The URL is parsed and sent as an ACTION_VIEW intent. If no activity can handle it,
            // startActivity throws, and runCatching turns that into a notice instead of a crash.
            val appUrl = provider.optString("appUrl")
            Surface(shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E7ED))) {
                Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (code == "BEEP") Icons.Filled.Train else Icons.Filled.DirectionsTransit, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(11.dp))
                        Column(Modifier.weight(1f)) {
                            Text(provider.optString("name"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Text(if (code == "BEEP") "Philippines" else "Hong Kong", color = Color(0xFF667085), fontSize = 12.sp)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl))) }
                                    .onFailure { notice = "Official app could not be opened" }
                            },
                            enabled = true,
                            modifier = Modifier.weight(1f)
                        ) { Text("Open app") }
                        // Clears the dialog fields when a provider is picked, so digits typed for
                        // one provider are not carried over to the next.
                        Button(
                            onClick = { selected = provider; lastFour = ""; nickname = "" },
                            modifier = Modifier.weight(1f)
                        ) { Text("Add card") }
                    }
                }
            }
        }

        if (externalCards.isNotEmpty()) {
            Text("Saved cards", fontWeight = FontWeight.Bold, fontSize = 19.sp)
            externalCards.forEach { item ->
                val providerCode = item.optString("provider")
                Surface(shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E7ED))) {
                    Row(Modifier.fillMaxWidth().padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The brand label is "beep" for the BEEP code and "Octopus" otherwise,
                            // and the masked number is shown exactly as stored in the entry.
                            Text("${if (providerCode == "BEEP") "beep" else "Octopus"}  ${item.optString("maskedNumber")}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            if (item.optString("nickname").isNotBlank()) Text(item.optString("nickname"), fontSize = 12.sp)
                            Text("Saved · Not operator-verified", color = Color(0xFF9A5D0E), fontSize = 11.sp)
                        }
                        // The early return repeats the enabled check, so a tap that lands before
                        // recomposition disables the button cannot start a second request.
                        TextButton(
                            onClick = {
                                if (busy) return@TextButton
                                busy = true; notice = ""
                                scope.launch {
                                    // runCatching catches any exception from the API call. A
                                    // failure whose message is null produces an empty notice,
                                    // which the check further down hides.
                                    runCatching {
                                        JourneyCredentialApi.external(
                                            JSONObject()
                                                .put("operation", "REMOVE")
                                                .put("linkId", item.optString("linkId"))
                                        )
                                    }
                                        .onSuccess { onChanged() }
                                        .onFailure { notice = it.message.orEmpty() }
                                    // Runs after either outcome because runCatching does not
                                    // rethrow, so the buttons are enabled again even when the call
                                    // fails.
                                    busy = false
                                }
                            },
                            enabled = !busy
                        ) { Text("Remove") }
                    }
                }
            }
        }

        // The notice is shown only when it is not blank, so a failure with no message is not
        // displayed.
        if (notice.isNotBlank()) {
            Text(notice, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }

    // The dialog stays open while a provider is selected, and tapping outside it is ignored while
    // a request is in flight.
    selected?.let { provider ->
        AlertDialog(
            onDismissRequest = { if (!busy) selected = null },
            title = { Text("Save ${provider.optString("name")} card") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                    OutlinedTextField(
                        value = lastFour,
                        onValueChange = { lastFour = it.filter { character -> character.isDigit() }.take(4) },
                        label = { Text("Last 4 digits") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { nickname = it.take(56) },
                        label = { Text("Nickname (optional)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Saved for reference only. Payments, balance and top-ups remain in the official app.",
                        color = Color(0xFF667085),
                        fontSize = 12.sp
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = !busy && lastFour.length == 4,
                    onClick = {
                        if (busy || lastFour.length != 4) return@Button
                        busy = true; notice = ""
                        scope.launch {
                            // The guard before this repeats the Save button's enabled rule, so an
                            // ADD request is sent only with exactly four digits and no other
                            // request running.
                            runCatching {
                                JourneyCredentialApi.external(
                                    JSONObject()
                                        .put("operation", "ADD")
                                        .put("provider", provider.optString("code"))
                                        .put("lastFour", lastFour)
                                        .put("nickname", nickname)
                                )
                            }
                                .onSuccess {
                                    // The dialog is closed before onChanged runs, so the caller's
                                    // reload does not show a stale open dialog.
                                    selected = null
                                    onChanged()
                                }
                                .onFailure {
                                    notice = it.message.orEmpty()
                                    // A failure also closes the dialog, which discards the typed
                                    // digits, and the error then appears in the panel's notice
                                    // below the lists.
                                    selected = null
                                }
                            // busy is reset only after the API call has finished and its success
                            // or failure handler has run, whichever way it went.
                            busy = false
                        }
                    }
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }, enabled = !busy) { Text("Cancel") }
            }
        )
    }
}
