/*
 * Runs an in-app SOS call against a remote HTTP service and shows its progress on one Compose
 * screen. Every network exchange goes through sosRequest, which turns the JSON reply into an
 * object or an IOException. Internal911Screen runs four effects: one creates the call, one reads a
 * device location fix, one posts that fix once both a call id and coordinates exist, and one polls
 * status and messages while a call id is set. The effects share their results through Compose
 * state, and the UI branches on the status string.
 */
package com.talsadex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The action is appended to the URL without encoding, so callers must encode any extra query
 * parameters themselves, as sosResponse does for callId.
 */
private const val SOS_API = "https://state.rescuelink.example/api/v1/?action="
private val sosJson = "application/json; charset=utf-8".toMediaType()
/**
 * Sends a GET when data is null and otherwise POSTs data as JSON. The call runs on the IO
 * dispatcher, so any coroutine can await it.
 */
internal suspend fun sosRequest(action: String, data: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$SOS_API$action").header("Accept", "application/json")
            .apply { if (data == null) get() else post(data.toString().toRequestBody(sosJson)) }
            .build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val body = response.body?.string(); val json = runCatching { JSONObject(body.orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid RESCUELINK SOS response", it) else JSONObject() }
            // A non-2xx reply throws with the server's "error" field when present, else with the
            // generic message that includes the status code.
            if (!response.isSuccessful) throw IOException(json.optString("error", "RESCUELINK SOS network error (${response.code})"))
            json
        }
    }
/**
 * The call's status, operator count and messages (GET, the same errors as sosRequest).
 */
internal suspend fun sosResponse(callId: String): JSONObject = sosRequest("emergency911_status&callId=" + URLEncoder.encode(callId, "UTF-8"))
@Composable fun Internal911Screen(department: String) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // The id is saved across recreation, so the same value is sent with every create, including
    // the resend button's.
    val requestId = rememberSaveable { UUID.randomUUID().toString() }
    // Only callId, caseId and status are saveable. After recreation, issue, responders, lines,
    // coordinates and locationCallId start fresh, so the location is posted again once for the
    // restored call.
    var callId by rememberSaveable { mutableStateOf("") }; var caseId by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("CONNECTING") }; var issue by remember { mutableStateOf("") }
    var responders by remember { mutableIntStateOf(0) }; var lines by remember { mutableStateOf(listOf<SosLine>()) }
    var input by remember { mutableStateOf("") }; var sending by remember { mutableStateOf(false) }
    var coordinates by remember { mutableStateOf<Triple<Double, Double, Float>?>(null) }; var locationCallId by remember { mutableStateOf("") }
    LaunchedEffect(requestId) {
        // A restored callId means the call already exists, so no second create is sent.
        if (callId.isNotBlank()) return@LaunchedEffect
        runCatching {
            val created = sosRequest("emergency911_create", JSONObject().put("requestId", requestId).put("department", department))
            // getString throws when a field is missing; the failure handler then marks the call
            // FAILED. Cancellation is rethrown so that leaving the screen does not show a failure.
            val sos = created.getJSONObject("sos"); callId = sos.getString("callId"); caseId = sos.getString("caseId")
            status = sos.getString("status"); responders = created.optInt("onlineOperators", 0)
        }.onFailure { if (it is CancellationException) throw it; issue = it.message ?: "SOS not delivered. Seek emergency help immediately."; status = "FAILED" }
    }
    LaunchedEffect(requestId) {
        // The effect needs fine or coarse permission and quietly does nothing without either. Fine
        // permission selects high accuracy; coarse alone selects balanced accuracy.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return@LaunchedEffect
        val client = LocationServices.getFusedLocationProviderClient(context); val cancellation = CancellationTokenSource()
        try {
            val priority = if (fine) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
            client.getCurrentLocation(priority, cancellation.token)
                .addOnSuccessListener { location -> location?.let { coordinates = Triple(it.latitude, it.longitude, it.accuracy) } }
                .addOnFailureListener { client.lastLocation.addOnSuccessListener { location -> location?.let { coordinates = Triple(it.latitude, it.longitude, it.accuracy) } } }
        } catch (_: SecurityException) {}
    }
    // The effect restarts whenever callId or coordinates change. locationCallId records the call
    // whose location was accepted, so each call gets one successful post. A failed post is retried
    // only when one of the keys changes again.
    LaunchedEffect(callId, coordinates) {
        val location = coordinates; if (callId.isBlank() || location == null || locationCallId == callId) return@LaunchedEffect
        runCatching { sosRequest("emergency911_location", JSONObject().put("callId", callId).put("latitude", location.first).put("longitude", location.second).put("accuracyM", location.third)); locationCallId = callId }
    }
    // Poll the call status and department messages every 3.5 s while the call is open.
    LaunchedEffect(callId) {
        // Keyed on callId, so polling starts once the create succeeds and restarts if the call id
        // changes.
        if (callId.isBlank()) return@LaunchedEffect
        while (isActive) {
            runCatching {
                val result = withContext(Dispatchers.IO) { sosResponse(callId) }
                // A reply without "sos" throws, which leaves status unchanged and shows the error
                // in issue.
                status = result.getJSONObject("sos").optString("status", "RECEIVED"); responders = result.optInt("onlineOperators", 0)
                // The message list is replaced wholesale on each poll, and a successful poll
                // clears any earlier issue.
                val messages = result.optJSONArray("messages") ?: JSONArray(); lines = List(messages.length()) { index -> messages.getJSONObject(index).let { SosLine(it.optString("actor_type"), it.optString("body"), it.optString("created_at")) } }; issue = ""
            }.onFailure { if (it is CancellationException) throw it; issue = it.message ?: "SOS status temporarily unavailable" }
            // The delay follows each attempt, so the real interval is 3.5 s plus the request time.
            delay(3500)
        }
    }
    Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color(0xFFC61F29)) {
            Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Sos, null, Modifier.size(39.dp), tint = Color.White); Spacer(Modifier.width(13.dp))
                // Any department other than FIRE or POLICE is labelled EMS; the same mapping
                // appears again in departmentName.
                Column { Text("EMERGENCY · ${when (department) { "FIRE" -> "FIRE & RESCUE"; "POLICE" -> "POLICE"; else -> "EMS" }}", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold); Text("DIRECT DEPARTMENT CONNECTION", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        // CONNECTING shows a spinner and FAILED offers a resend. Every other status string from
        // the server is treated as a received call.
        if (status == "CONNECTING") { CircularProgressIndicator(); Text("Sending SOS to RESCUELINK now…", fontWeight = FontWeight.SemiBold) }
        else if (status == "FAILED") {
            Text("SOS NOT DELIVERED", color = Color(0xFFC61F29), fontWeight = FontWeight.ExtraBold); Text(issue)
            // The resend repeats the create with the same requestId. On success the new callId
            // starts the polling and location effects. responders is not set here and stays at its
            // old value until the first poll.
            Button(onClick = { status = "CONNECTING"; issue = ""; scope.launch { runCatching { val created = sosRequest("emergency911_create", JSONObject().put("requestId", requestId).put("department", department)); val sos = created.getJSONObject("sos"); callId = sos.getString("callId"); caseId = sos.getString("caseId"); status = sos.getString("status") }.onFailure { issue = it.message ?: "SOS not delivered. Seek emergency help immediately."; status = "FAILED" } } }) { Text("RESEND SOS") }
            Text("This is not connected to a public emergency telephone network. Seek other immediate emergency help if RESCUELINK is unavailable.", color = Color(0xFFC61F29), fontSize = 12.sp)
        } else {
            val departmentName = when (department) { "FIRE" -> "FIRE & RESCUE"; "POLICE" -> "POLICE"; else -> "EMS" }
            Text("SOS RECEIVED BY $departmentName SERVER", color = Color(0xFF157347), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            EmergencyVoiceControls(callId)
            Text("Case: $caseId", fontSize = 12.sp); Text("Response status: $status", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The warning appears when no operator is online unless the status is one of the four
            // advanced states. For example, 0 operators with DISPATCHED shows nothing, while 2
            // operators with RECEIVED shows the awaiting note.
            if (responders == 0 && status !in listOf("DISPATCHED", "ON_SCENE", "RESOLVED", "CLOSED")) Text("No RESCUELINK operator currently online. This is not a confirmed dispatch; seek other immediate emergency help.", color = Color(0xFFB91C1C), fontSize = 12.sp)
            else if (status == "RECEIVED") Text("Awaiting a dispatcher. No responder has been assigned yet.", fontSize = 12.sp)
            // This reads as confirmed only after the location effect has stored the current
            // callId.
            Text(if (locationCallId == callId) "GPS coordinates received by RESCUELINK" else "Attempting GPS location sharing when permitted", fontSize = 12.sp)
            if (issue.isNotBlank()) Text(issue, color = Color(0xFFB91C1C), fontSize = 11.sp)
            HorizontalDivider(); Text("Department messages", fontWeight = FontWeight.SemiBold)
            // Messages whose actor_type is "citizen" are styled as the user's own; any other actor
            // is labelled as dispatch.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) { items(lines.size) { index -> Column { val line = lines[index]; Text(if (line.author == "citizen") "Me" else "AIRIS dispatch", fontSize = 10.sp, color = Color.Gray); Surface(shape = RoundedCornerShape(12.dp), color = if (line.author == "citizen") Color(0xFFC61F29) else Color(0xFFF0F0F3)) { Text(line.body, Modifier.padding(10.dp), color = if (line.author == "citizen") Color.White else Color.Black) } } } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input is capped at 2000 characters as it is typed.
                OutlinedTextField(input, { input = it.take(2000) }, Modifier.weight(1f), placeholder = { Text("Message department") }, maxLines = 3)
                Spacer(Modifier.width(7.dp))
                // sending disables the button while a request runs and is cleared after success or
                // failure. The trimmed text is sent, and the input is emptied only on success, so
                // a failed message stays editable.
                IconButton(enabled = input.isNotBlank() && !sending, onClick = { val body = input.trim(); sending = true; scope.launch { runCatching { sosRequest("emergency911_message", JSONObject().put("callId", callId).put("body", body)); input = ""; issue = "" }.onFailure { issue = it.message ?: "Message not delivered" }.also { sending = false } } }) { Icon(Icons.AutoMirrored.Filled.Send, null, tint = Color(0xFFC61F29)) }
            }
            Text("This is the selected department’s private response queue, not the public emergency telephone network. Help is only confirmed when an actual dispatcher acknowledges it.", color = Color.Gray, fontSize = 10.sp)
        }
    }
}
