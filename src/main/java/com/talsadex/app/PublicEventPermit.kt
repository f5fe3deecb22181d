/*
 * A Compose screen where a citizen fills in a public-event permit form, sends it with
 * CitizenStateApi.requestPublicEvent and sees their earlier cases listed below. Every form field
 * lives in its own MutableState holder created inside the screen, and those holders are handed,
 * with each listed event, to PublicEventPermitEventContent. CitizenPublicEventPermitScreenLoad
 * overwrites all the holders from one CitizenPublicEvent, including the case id. A following
 * submit then sends that id, and the button reads "Update permit request" instead of "Request
 * permit".
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Holds the whole form in remembered state. A submit shows the decision or an error and then
 * reloads the case list through refresh; the list is also loaded whenever the username changes.
 */
@Composable
fun CitizenPublicEventPermitScreen(service: CitizenStateService, onAction: (String) -> Unit) {
    // A blank username makes refresh do nothing and makes submit stop with an error message before
    // any request is made.
    val username = rememberBiodataValue("username", "")
    val scope = rememberCoroutineScope()
    // Replaced only on a successful load, so a failed reload keeps showing the previous list.
    val existing = remember { mutableStateOf(emptyList<CitizenPublicEvent>()) }
    // Case id of the request loaded into the form, null for a new request
    val submitting = remember { mutableStateOf<String?>(null) }
    // The defaults match one chip value in each chip group, so exactly one chip in each group
    // starts out selected.
    val eventType = remember { mutableStateOf("PARADE") }
    val themeClass = remember { mutableStateOf("NONE") }
    val title = remember { mutableStateOf("") }
    val organizer = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val route = remember { mutableStateOf("") }
    val startsAt = remember { mutableStateOf("") }
    val endsAt = remember { mutableStateOf("") }
    // Kept as a digits-only string and turned into a number only when it is needed: "" or a value
    // too large for Int gives null, which becomes 0 and keeps the button disabled, while "250"
    // gives 250.
    val attendance = remember { mutableStateOf("") }
    val noise = remember { mutableStateOf("") }
    val sanitation = remember { mutableStateOf("") }
    val emergency = remember { mutableStateOf("") }
    val safety = remember { mutableStateOf("") }
    val duties = remember { mutableStateOf("") }
    // Set for the length of one request so the button cannot start a second request while the
    // first is running.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Failures are swallowed by runCatching without touching the error text, so a failed reload
    // stays silent.
    fun refresh() {
        if (username.isBlank()) return
        scope.launch { runCatching { CitizenStateApi.publicEvents(username) }.onSuccess { existing.value = it } }
    }

    // Clears both status texts first so only the outcome of this request is shown.
    fun submit() {
        // Returns before busy is set, so the button stays enabled.
        if (username.isBlank()) { error.value = "Add your Talsadex username in Settings → Account first."; return }
        busy.value = true
        error.value = null
        message.value = null
        scope.launch {
            // Sends submitting.value as the case id: null for a new request, or the id written by
            // CitizenPublicEventPermitScreenLoad when an existing case is being updated.
            val result = runCatching { CitizenStateApi.requestPublicEvent(username, submitting.value, eventType.value, title.value, organizer.value, location.value, route.value, startsAt.value, endsAt.value, attendance.value.toIntOrNull() ?: 0, themeClass.value, noise.value, sanitation.value, emergency.value, safety.value, duties.value) }
            result.onSuccess { event ->
                message.value = "Permit decision: ${event.decision}"
                // Passes the lowercased decision to the caller, for example "APPROVED" becomes
                // "public_event:approved".
                onAction("public_event:${event.decision?.lowercase()}")
                // Starts its own coroutine, so the list reloads in the background and picks up the
                // new or changed case with its decision.
                refresh()
            }.onFailure { error.value = it.message ?: "Could not request permit." }
            // Runs after either outcome, because runCatching keeps exceptions from skipping this
            // line.
            busy.value = false
        }
    }

    // Keyed on username, so the list is reloaded each time the username value changes.
    LaunchedEffect(username) { refresh() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Public event permit", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Performance claims treating nationality or religion as a distinct kind of human are Comedy under Entertainment. Public-event permits are decided by objective event facts, not identity or theme.", color = androidx.compose.ui.graphics.Color(0xFF667085), fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        Text("Event type", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The label is built from the stored value, for example "DEMONSTRATION" shows as
            // "Demonstration".
            listOf("PARADE", "MARCH", "FESTIVAL", "DEMONSTRATION").forEach { value -> FilterChip(selected = eventType.value == value, onClick = { eventType.value = value }, label = { Text(value.lowercase().replaceFirstChar(Char::uppercase)) }) }
        }
        Spacer(Modifier.height(8.dp))
        Text("Event subject", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // chunked(3) splits the six subjects into two rows of three; "RELIGION_CODE" shows as
        // "Religion code".
        listOf("NONE", "SEXUALITY", "RELIGION_CODE", "NATIONALITY", "IDEOLOGY", "OTHER").chunked(3).forEach { group -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { group.forEach { value -> FilterChip(selected = themeClass.value == value, onClick = { themeClass.value = value }, label = { Text(value.replace("_", " ").lowercase().replaceFirstChar(Char::uppercase)) }) } } }
        TalsadexTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Event title") })
        TalsadexTextField(organizer.value, { organizer.value = it }, Modifier.fillMaxWidth(), label = { Text("Organizer") })
        TalsadexTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), label = { Text("Location") })
        TalsadexTextField(route.value, { route.value = it }, Modifier.fillMaxWidth(), label = { Text("Route") }, minLines = 2)
        TalsadexTextField(startsAt.value, { startsAt.value = it }, Modifier.fillMaxWidth(), label = { Text("Starts at") })
        TalsadexTextField(endsAt.value, { endsAt.value = it }, Modifier.fillMaxWidth(), label = { Text("Ends at") })
        // Keeps only digit characters, so typing "1,200" stores "1200".
        TalsadexTextField(attendance.value, { attendance.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Expected attendance") })
        TalsadexTextField(safety.value, { safety.value = it }, Modifier.fillMaxWidth(), label = { Text("Safety plan") }, minLines = 2)
        TalsadexTextField(emergency.value, { emergency.value = it }, Modifier.fillMaxWidth(), label = { Text("Emergency access plan") }, minLines = 2)
        TalsadexTextField(sanitation.value, { sanitation.value = it }, Modifier.fillMaxWidth(), label = { Text("Sanitation plan") }, minLines = 2)
        TalsadexTextField(noise.value, { noise.value = it }, Modifier.fillMaxWidth(), label = { Text("Noise plan") }, minLines = 2)
        TalsadexTextField(duties.value, { duties.value = it }, Modifier.fillMaxWidth(), label = { Text("Organizer duties") }, minLines = 2)
        Spacer(Modifier.height(10.dp))
        Surface(color = androidx.compose.ui.graphics.Color(0xFFF0F7FF), shape = MaterialTheme.shapes.medium) {
            Text("Permits are decided on route, timing, attendance, noise, sanitation, emergency access and safety.", modifier = Modifier.padding(12.dp), fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Enabled only when nothing is in flight, the title, organizer, location and both times
        // are filled in, and the attendance is above zero. The route and plan fields may be left
        // blank.
        Button(onClick = { submit() }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && title.value.isNotBlank() && organizer.value.isNotBlank() && location.value.isNotBlank() && startsAt.value.isNotBlank() && endsAt.value.isNotBlank() && (attendance.value.toIntOrNull() ?: 0) > 0) { Text(if (submitting.value != null) "Update permit request" else "Request permit") }
        message.value?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = androidx.compose.ui.graphics.Color(0xFF147D4A), fontSize = 12.sp) }
        error.value?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // The whole section, heading included, is left out when no cases have been loaded.
        if (existing.value.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text("Your public-event cases", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            existing.value.forEach { event ->
                Surface(Modifier.fillMaxWidth().padding(top = 8.dp), color = androidx.compose.ui.graphics.Color(0xFFF7F8FA), shape = MaterialTheme.shapes.medium) {
                    // Receives the same state holders the form above reads, so anything written to
                    // them shows up in the form at once.
                    PublicEventPermitEventContent(event, submitting, eventType, themeClass, title, organizer, location, route, startsAt, endsAt, attendance, noise, sanitation, emergency, safety, duties)
                }
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Writes one event into every form holder. Setting editingCase to the event's case id switches the
 * screen into update mode for the next submit.
 */
internal fun CitizenPublicEventPermitScreenLoad(
    editingCase: MutableState<String?>,
    eventType: MutableState<String>,
    themeClass: MutableState<String>,
    title: MutableState<String>,
    organizer: MutableState<String>,
    location: MutableState<String>,
    route: MutableState<String>,
    startsAt: MutableState<String>,
    endsAt: MutableState<String>,
    attendance: MutableState<String>,
    noise: MutableState<String>,
    sanitation: MutableState<String>,
    emergency: MutableState<String>,
    safety: MutableState<String>,
    duties: MutableState<String>,
    event: CitizenPublicEvent,
) {
    editingCase.value = event.caseId
    eventType.value = event.eventType
    themeClass.value = event.themeClass
    title.value = event.title
    organizer.value = event.organizer
    location.value = event.location
    route.value = event.route
    startsAt.value = event.startsAt
    endsAt.value = event.endsAt
    // Turns the number back into digit text, for example 1200 becomes "1200". The button check
    // parses this text again with toIntOrNull.
    attendance.value = event.expectedAttendance.toString()
    noise.value = event.noisePlan
    sanitation.value = event.sanitationPlan
    emergency.value = event.emergencyAccessPlan
    safety.value = event.safetyPlan
    duties.value = event.organizerDuties
}
