/*
 * Shows the signed-in citizen's justice record and sends their answers to it. reload fetches
 * CitizenStateApi.justice for the username into data. respond wraps each answer call: it clears
 * the banners, disables every answer button through busy, and on success drops that item's draft
 * note, shows a confirmation and reloads. Draft notes sit in one state map keyed by item id. Each
 * JusticeNote field writes that map, and the button callbacks read it when clicked. data and
 * loading are keyed to username, so another account starts with an empty record, while busy,
 * banners and notes carry over.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The citizen's justice record: police notices, tickets, custody, police actions and complaints,
 * with the four responses the State accepts (respond to a notice, contest a ticket, request
 * counsel, complain about a police action). After each response the record is read again.
 */
@Composable
fun CitizenJusticeContent() {
    val username = CitizenAccountSession.currentUsername()
    val scope = rememberCoroutineScope()
    var data by remember(username) { mutableStateOf<CitizenJusticeData?>(null) }
    var loading by remember(username) { mutableStateOf(true) }
    // While true, busy disables every answer button on the screen until the current answer
    // finishes.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // The text typed under each notice, ticket or police action, by its id.
    val notes = remember { mutableStateMapOf<String, String>() }

    // A failed reload keeps the previous data, so the error banner appears above the last good
    // record.
    fun reload() {
        scope.launch {
            loading = true
            runCatching { CitizenStateApi.justice(username) }
                .onSuccess { data = it; error = null }
                .onFailure { error = it.message ?: "Justice record unavailable" }
            loading = false
        }
    }

    // A failed response keeps the typed note so it can be sent again.
    fun respond(id: String, done: String, call: suspend () -> Unit) {
        // These flags change before the coroutine starts, so the next recomposition already shows
        // disabled buttons and no old banners.
        busy = true
        error = null
        message = null
        scope.launch {
            runCatching { call() }
                .onSuccess { notes.remove(id); message = done; reload() }
                .onFailure { error = it.message ?: "Response not recorded" }
            busy = false
        }
    }

    // This runs on first composition and again whenever username changes, cancelling the earlier
    // load.
    LaunchedEffect(username) { reload() }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Justice & Safety", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Notices, tickets, custody and police actions recorded about you, and your answers to them.", color = Color(0xFF667085), fontSize = 12.sp)
        if (data?.notificationFirst == true) {
            Text("Notice first: police contact starts with a written notice you can correct before any physical action.", color = Color(0xFF157347), fontSize = 12.sp)
        }
        // The bar shows only until the first successful load; later reloads keep the old cards on
        // screen.
        if (loading && data == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it, color = Color(0xFF157347), fontSize = 12.sp) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // Without data nothing below is drawn; return@Column leaves only this column's content
        // lambda.
        val d = data ?: return@Column
        // The single empty-record line appears only when all five lists are empty.
        if (d.notices.isEmpty() && d.tickets.isEmpty() && d.custody.isEmpty() && d.actions.isEmpty() && d.complaints.isEmpty()) {
            Text("No justice record.", color = Color(0xFF59657A), fontSize = 12.sp)
        }

        if (d.notices.isNotEmpty()) JusticeHeading("Notices")
        d.notices.forEach { n ->
            JusticeCard {
                Text("${n.level} · ${n.title}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                JusticeLine("Reason", n.reason)
                JusticeLine("Facts", n.facts)
                JusticeLine("Correct by", n.deadline)
                JusticeLine("If not corrected", n.nextConsequence)
                JusticeLine("Status", "${n.status} · escalation ${n.escalation}")
                JusticeNote(notes, n.id, "Your response")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Acknowledge works with an empty note and sends the trimmed text, which may
                    // be empty; Respond needs non-blank text.
                    OutlinedButton(enabled = !busy, onClick = {
                        respond(n.id, "Notice acknowledged") { CitizenStateApi.justiceNoticeAction(username, n.id, "ACKNOWLEDGE", notes[n.id].orEmpty().trim()) }
                    }) { Text("Acknowledge") }
                    OutlinedButton(enabled = !busy && !notes[n.id].isNullOrBlank(), onClick = {
                        respond(n.id, "Response sent") { CitizenStateApi.justiceNoticeAction(username, n.id, "RESPOND", notes[n.id].orEmpty().trim()) }
                    }) { Text("Respond") }
                }
            }
        }

        if (d.tickets.isNotEmpty()) JusticeHeading("Tickets")
        d.tickets.forEach { t ->
            JusticeCard {
                Text(t.description, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                JusticeLine("Rule", t.ruleId)
                // A ticket without an amount carries no sum.
                JusticeLine("Amount", t.amount?.let { "%.2f %s".format(it, t.currency) }.orEmpty())
                JusticeLine("Due", t.dueAt)
                JusticeLine("Status", t.status)
                JusticeNote(notes, t.id, "Why you contest it")
                // Contesting needs no reason; an empty note sends an empty string.
                OutlinedButton(enabled = !busy, onClick = {
                    respond(t.id, "Ticket contested") { CitizenStateApi.contestTicket(username, t.id, notes[t.id].orEmpty().trim()) }
                }) { Text("Contest ticket") }
            }
        }

        if (d.custody.isNotEmpty()) JusticeHeading("Custody")
        d.custody.forEach { c ->
            JusticeCard {
                Text("${c.state} · ${c.facility}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                JusticeLine("Authority", c.authority)
                JusticeLine("Alleged offenses", c.allegedOffenses)
                JusticeLine("Detention deadline", c.deadline)
                c.timeline.forEach { e -> Text("${e.at} · ${e.type}: ${e.fromState} → ${e.toState} (${e.authority}, ${e.location})", fontSize = 11.sp, color = Color(0xFF344054)) }
                // After reload, a recorded counsel time replaces the button with that time.
                if (c.counselRequestedAt.isNotBlank()) JusticeLine("Counsel requested", c.counselRequestedAt)
                else OutlinedButton(enabled = !busy, onClick = {
                    respond(c.id, "Counsel requested") { CitizenStateApi.requestCounsel(username, c.id) }
                }) { Text("Request counsel") }
            }
        }

        if (d.actions.isNotEmpty()) JusticeHeading("Police actions")
        d.actions.forEach { a ->
            JusticeCard {
                Text("${a.type} · ${a.occurredAt}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                JusticeLine("Stated reason", a.reason)
                JusticeLine("Officer", a.officer)
                JusticeLine("Location", a.location)
                JusticeNote(notes, a.id, "Complaint about this action")
                // A complaint needs text and is sent with the action's caseId as well as its own
                // id.
                OutlinedButton(enabled = !busy && !notes[a.id].isNullOrBlank(), onClick = {
                    respond(a.id, "Complaint filed") { CitizenStateApi.policeComplaint(username, a.caseId, a.id, notes[a.id].orEmpty().trim()) }
                }) { Text("File complaint") }
            }
        }

        if (d.complaints.isNotEmpty()) JusticeHeading("Complaints")
        d.complaints.forEach { c ->
            JusticeCard {
                // Complaints are read-only here and have no answer buttons.
                Text("Complaint ${c.id}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                JusticeLine("Evidence preservation", c.preservation)
                JusticeLine("Review", c.review)
                JusticeLine("Finding", c.finding)
                JusticeLine("Appeal", c.appeal)
                JusticeLine("Updated", c.updatedAt)
            }
        }
    }
}

@Composable
private fun JusticeHeading(text: String) = Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))

/**
 * Wraps each record item in the same rounded grey card, with 12 dp padding and 4 dp between lines.
 */
@Composable
private fun JusticeCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Color(0xFFF7F8FA)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/** A blank value is left out. */
@Composable
private fun JusticeLine(label: String, value: String) {
    if (value.isNotBlank()) Text("$label: $value", fontSize = 12.sp, color = Color(0xFF344054))
}

@Composable
private fun JusticeNote(notes: MutableMap<String, String>, id: String, label: String) {
    // The field reads and writes the shared map directly. Typing recomposes the buttons that test
    // notes[id], and an id with no entry reads as empty.
    OutlinedTextField(notes[id].orEmpty(), { notes[id] = it }, Modifier.fillMaxWidth(), label = { Text(label) }, maxLines = 3)
}
