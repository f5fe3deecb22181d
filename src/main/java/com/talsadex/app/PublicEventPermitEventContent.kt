/*
 * Renders one citizen public event as a card: the title and case id on the left with the permit
 * state on the right, then the type and theme, an optional decision reason, and an edit button for
 * pending or revision permits. The button passes every form state holder, plus the event, to
 * CitizenPublicEventPermitScreenLoad.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All fifteen MutableState parameters belong to the caller; this composable reads only e and
 * forwards the states untouched.
 */
@Composable
internal fun PublicEventPermitEventContent(
    e: CitizenPublicEvent,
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
) {
    Column(Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // weight(1f) gives the title column the remaining width, so the state label stays
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(e.title, fontWeight = FontWeight.SemiBold)
                Text(e.caseId, color = Color(0xFF667085), fontSize = 10.sp)
            }
            Text(e.permitState, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // Underscores in the theme class display as spaces, so a value like "A_B" shows as "A B".
        Text("${e.eventType} · ${e.themeClass.replace("_", " ")}", color = Color(0xFF667085), fontSize = 11.sp)
        if (e.decisionReason.isNotBlank()) {
            Text("${e.decisionReason}", Modifier.padding(top = 4.dp), color = Color(0xFF667085), fontSize = 11.sp)
        }
        // Only permits still pending or sent back for revision can be loaded into the form
        if (e.permitState == "REVISE" || e.permitState == "PENDING") {
            // Every argument except e is a MutableState, so the compiler cannot catch arguments
            // swapped relative to the loader's parameters.
            TextButton(onClick = { CitizenPublicEventPermitScreenLoad(editingCase, eventType, themeClass, title, organizer, location, route, startsAt, endsAt, attendance, noise, sanitation, emergency, safety, duties, e) }) {
                Text("Edit permit")
            }
        }
    }
}
