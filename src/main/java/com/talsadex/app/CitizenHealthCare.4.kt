package com.talsadex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Design tokens ──
private val healthInk = Color(0xFF101828)
private val healthLine = Color(0xFFE3E8EF)
private val healthGreen = Color(0xFF0F7A5B)
private val healthGreenSoft = Color(0xFFD9EEDC)

// ── Composables ──

@Composable
private fun HealthAppointments(
    data: CitizenClinicalHealthData,
    isBusy: Boolean,
    onNewRequest: () -> Unit,
    onWithdraw: (String) -> Unit,
    onReportArrival: (String) -> Unit,
    onCancelAppointment: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only this button follows isBusy. The per-item Withdraw, arrival and Cancel buttons stay
        // enabled.
        Button(onClick = onNewRequest, modifier = Modifier.fillMaxWidth(), enabled = !isBusy) {
            Text("New appointment request")
        }
        Text("Requests", color = healthInk, fontWeight = FontWeight.Bold)
        // The empty-state card replaces nothing. forEach over an empty list simply draws no cards.
        if (data.requests.isEmpty()) HealthEmpty("No appointment or arrival requests.")
        data.requests.forEach { req ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Underscores become spaces for display, so "FOLLOW_UP" shows as "FOLLOW
                        // UP". The state in the pill is shown raw.
                        Text(req.type.replace("_", " "), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        HealthPill(req.state)
                    }
                    Text("${req.clinic} · ${req.preferredAt}", color = healthMuted, fontSize = 11.sp)
                    // Blank or whitespace-only notes are skipped, so no empty muted line is drawn.
                    if (req.note.isNotBlank()) Text(req.note, color = healthMuted, fontSize = 11.sp)
                    // Only PENDING requests can be withdrawn. Every other state is display-only.
                    if (req.state == "PENDING") TextButton(onClick = { onWithdraw(req.id) }) { Text("Withdraw") }
                }
            }
        }
        Text("Appointments", color = healthInk, fontWeight = FontWeight.Bold)
        if (data.appointments.isEmpty()) HealthEmpty("No appointments yet.")
        data.appointments.forEach { appt ->
            if (appt.state == "SCHEDULED") {
                // Arrival can be reported only from SCHEDULED. The button sits above the card
                // rather than inside it, so a scheduled appointment shows both Report arrival and
                // Cancel.
                TextButton(onClick = { onReportArrival(appt.id) }) { Text("Report arrival · ${appt.clinic}") }
            }
            // Cancel is offered only for SCHEDULED and CHECKED_IN appointments. Any other state
            // passes null, so the card shows no Cancel button. The setOf is rebuilt on every item
            // and recomposition.
            HealthAppointmentCard(appt, onCancel = if (appt.state in setOf("SCHEDULED", "CHECKED_IN")) {
                { onCancelAppointment(appt.id) }
            } else null)
        }
    }
}

@Composable
private fun HealthAppointmentCard(appointment: CitizenHealthAppointment, onCancel: (() -> Unit)?) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(appointment.type.replace("_", " "), fontWeight = FontWeight.SemiBold)
                    Text(appointment.clinic, color = healthMuted, fontSize = 11.sp)
                    Text("Scheduled ${appointment.scheduledAt}", color = healthMuted, fontSize = 11.sp)
                }
                HealthPill(appointment.state)
            }
            if (onCancel != null) TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
private fun HealthPill(value: String) {
    // Every state uses the same green styling. The pill never varies by value.
    Surface(shape = RoundedCornerShape(12.dp), color = healthGreenSoft) {
        Text(value, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = healthGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HealthEmpty(text: String) {
    // The white is 70% opaque, so the background shows through the empty-state card.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = .7f), border = BorderStroke(1.dp, healthLine)) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, color = healthMuted, fontSize = 11.sp)
        }
    }
}
