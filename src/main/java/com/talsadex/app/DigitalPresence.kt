/*
 * Shows a Digital Presence profile, with a photograph, its renewal status and a list of linked
 * online accounts, and sends every change through DigitalPresenceApi. One JSONObject snapshot held
 * in Compose state drives the whole screen. reload() fills it from read(), and every change (photo
 * upload, add, remove, check) replaces it with the object the server returns, so the screen
 * redraws from that reply instead of editing local data. The shared busy flag disables action
 * buttons while any request runs. The error value holds the latest failure text and is cleared
 * when each request starts. Success messages go out through onAction.
 */
package com.talsadex.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The accent of the screen's glyphs. */
private val Electric = Color(0xFF1266E9)

/**
 * These are the choices for the provider menu; the first entry matches the initial value of the
 * provider state.
 */
private val presenceProviders = listOf(
    "Instagram", "Facebook", "X", "TikTok", "YouTube", "LinkedIn", "GitHub", "Threads",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DigitalPresenceScreen(onAction: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This stays null until the first successful read; while it is null only the header, progress
    // bar and error text are drawn, because the Column content returns early.
    val snapshot = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Holds the provider name sent with addLink; it starts on the first presenceProviders entry.
    val provider = remember { mutableStateOf("Instagram") }
    val url = remember { mutableStateOf("") }
    val showAdd = remember { mutableStateOf(false) }
    val providerMenu = remember { mutableStateOf(false) }

    // GetContent gives a null uri when the user cancels the picker, and then nothing is uploaded.
    // Otherwise the upload gets the same busy, error and snapshot state, so it can show progress
    // and replace the snapshot like the other operations.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { DigitalPresencePickerUpload(busy, error, context, uri, onAction, snapshot).invoke(this) }
    }

    // This local function sets busy before the call and clears it after runCatching whether read
    // succeeded or failed, so the refresh button is enabled again either way. A failed read keeps
    // the previous snapshot on screen and only shows the message.
    fun reload() {
        scope.launch {
            busy.value = true
            error.value = ""
            runCatching { DigitalPresenceApi.read() }
                .onSuccess { snapshot.value = it }
                .onFailure { error.value = it.message ?: "Unable to retrieve Digital Presence" }
            busy.value = false
        }
    }

    // Sends an update operation and reports the given success message.
    fun submit(payload: JSONObject, success: String) {
        scope.launch {
            busy.value = true
            error.value = ""
            // runCatching turns any exception from update into error text instead of ending the
            // coroutine with it. On success the returned object becomes the new snapshot and the
            // caller receives the given message.
            runCatching { DigitalPresenceApi.update(payload) }
                .onSuccess { snapshot.value = it; onAction(success) }
                .onFailure { error.value = it.message ?: "Unable to save" }
            busy.value = false
        }
    }

    // The effect is keyed on the current username, so it reloads on first display and again
    // whenever the username differs at a later composition.
    LaunchedEffect(CitizenAccountSession.currentUsername()) { reload() }

    val value = snapshot.value
    // This is recomputed only when the snapshot object changes. A missing "links" array gives an
    // empty list, and mapNotNull drops entries that are not JSON objects, so [ {..}, 5, {..} ]
    // yields two links.
    val links = remember(value) {
        val array = value?.optJSONArray("links") ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Digital Presence", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { reload() }, enabled = !busy.value) {
                Text("⟳", color = Electric, fontSize = 18.sp)
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)

        // return@Column leaves only this content lambda, so nothing below the error text is drawn
        // until a snapshot exists.
        if (value == null) return@Column
        Surface(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE7EAF0)),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // optString returns an empty string for a missing key, so a profile without a
                    // photo URL shows the placeholder circle instead of AsyncImage.
                    val photoUrl = value.optString("photoUrl")
                    if (photoUrl.isNotBlank()) AsyncImage(
                        model = photoUrl, contentDescription = "Digital Presence photograph",
                        modifier = Modifier.size(82.dp).clip(CircleShape), contentScale = ContentScale.Crop,
                    )
                    else Surface(Modifier.size(82.dp), shape = CircleShape, color = Color(0xFFF2F4F7)) {
                        Box(contentAlignment = Alignment.Center) { Text("▣", color = Electric, fontSize = 30.sp) }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Photograph", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        val due = value.optBoolean("photoRenewalRequired")
                        // Blank values and the literal text "null" both count as absent, so "Next
                        // renewal: null" never appears.
                        val nextDue = value.optString("nextPhotoDue", "").takeIf { it.isNotBlank() && it != "null" }
                        val photoChangedAt = value.optString("photoChangedAt", "").takeIf { it.isNotBlank() && it != "null" }
                        // The order of the branches matters: a due renewal wins over a known next
                        // date, which wins over having a change time. For example, due=false,
                        // nextDue=null and photoChangedAt set gives "Current"; all three absent
                        // gives "Not updated".
                        Text(
                            when {
                                due -> "Renewal due"
                                nextDue != null -> "Next renewal: $nextDue"
                                photoChangedAt != null -> "Current"
                                else -> "Not updated"
                            },
                            color = if (due) Color(0xFFB54708) else Color(0xFF667085),
                            fontSize = 13.sp,
                        )
                        Text("Every 6 months", color = Color(0xFF667085), fontSize = 12.sp)
                    }
                }
                Button(onClick = { picker.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                    // isNull is true both when the key is missing and when it holds JSON null, so
                    // a profile with no recorded change shows "Upload photograph".
                    Text(if (value.isNull("photoChangedAt")) "Upload photograph" else "Upload new photograph")
                }
            }
        }

        Text("Linked online accounts", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Surface(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE7EAF0)),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // showAdd switches between the add-link form and the button that opens it; only a
                // successful add sets it back to false.
                if (showAdd.value) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Provider", fontSize = 13.sp, color = Color(0xFF667085))
                        ExposedDropdownMenuBox(expanded = providerMenu.value, onExpandedChange = { providerMenu.value = it }) {
                            OutlinedTextField(
                                value = provider.value, onValueChange = { provider.value = it },
                                modifier = Modifier.menuAnchor().fillMaxWidth(), readOnly = true,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(providerMenu.value) },
                                shape = RoundedCornerShape(14.dp), singleLine = true,
                            )
                            DropdownMenu(expanded = providerMenu.value, onDismissRequest = { providerMenu.value = false }) {
                                presenceProviders.forEach { item ->
                                    DropdownMenuItem(text = { Text(item) }, onClick = { provider.value = item; providerMenu.value = false })
                                }
                            }
                        }
                    }
                    OutlinedTextField(
                        value = url.value, onValueChange = { url.value = it }, label = { Text("Account URL") },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        singleLine = false, minLines = 3, maxLines = 5,
                    )
                    // The add_link request is built inline instead of through submit because
                    // success must also clear the URL and close the form. The URL is trimmed
                    // before sending, and the button stays disabled while busy or while the field
                    // is blank.
                    Button(
                        onClick = {
                            scope.launch {
                                busy.value = true
                                error.value = ""
                                runCatching {
                                    DigitalPresenceApi.update(
                                        JSONObject().put("op", "add_link")
                                            .put("provider", provider.value).put("url", url.value.trim()),
                                    )
                                }
                                    .onSuccess {
                                        snapshot.value = it
                                        url.value = ""
                                        showAdd.value = false
                                        onAction("Account link added")
                                    }
                                    .onFailure { error.value = it.message ?: "Unable to add link" }
                                busy.value = false
                            }
                        },
                        Modifier.fillMaxWidth(), enabled = !busy.value && url.value.isNotBlank(),
                    ) { Text("Add link") }
                } else {
                    Button(onClick = { showAdd.value = true; if (url.value.isBlank()) url.value = "https://" }, Modifier.fillMaxWidth()) {
                        Text("Add Account Link")
                    }
                }
            }
        }

        if (links.isEmpty()) Text("No linked accounts", color = Color(0xFF667085), fontSize = 13.sp)
        // optLong gives 0 when a link has no id. check_status defaults to NOT_CHECKED when the key
        // is missing, and that value falls into the "Not checked" branch below.
        links.forEach { link ->
            val id = link.optLong("id")
            val status = link.optString("check_status", "NOT_CHECKED")
            Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE7EAF0)),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(link.optString("provider"), fontWeight = FontWeight.SemiBold)
                            Text(link.optString("account_url"), color = Color(0xFF667085), fontSize = 11.sp, maxLines = 2)
                        }
                        // Removal goes through submit, so the row disappears only when the
                        // returned snapshot no longer contains it, not through a local edit of the
                        // list.
                        IconButton(onClick = {
                            submit(JSONObject().put("op", "remove_link").put("id", id), "Account removed")
                        }, enabled = !busy.value) { Text("🗑", fontSize = 22.sp) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any status other than the three known values, including the NOT_CHECKED
                        // default, is shown as "Not checked".
                        Text(
                            when (status) {
                                "REACHABLE" -> "Link reachable"
                                "UNAVAILABLE" -> "Link unavailable"
                                "UNCHECKABLE" -> "Unable to confirm availability"
                                else -> "Not checked"
                            },
                            Modifier.weight(1f),
                            color = Color(0xFF667085),
                            fontSize = 12.sp,
                        )
                        // A check also goes through submit, so the new check_status is read from
                        // the snapshot the server returns.
                        TextButton(onClick = {
                            submit(JSONObject().put("op", "check_link").put("id", id), "Link checked")
                        }, enabled = !busy.value) { Text("Refresh ⟳") }
                    }
                }
            }
        }
        // This note is drawn under the list even when there are no linked accounts.
        Text("Link availability does not verify account ownership or photograph matching.", color = Color(0xFF667085), fontSize = 11.sp)
    }
}
