/*
 * Renders health appointment UI pieces with Compose: a card that shows an appointment's type,
 * clinic and scheduled time beside a status pill, a pill that draws a short status string in
 * green, and a muted placeholder panel. The card passes its state text to the pill and shows a
 * Cancel button only when a callback is given. Colors come from the private constants above.
 */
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
private fun HealthAppointmentCard(appointment: CitizenHealthAppointment, onCancel: (() -> Unit)?) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, healthLine)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // weight(1f) gives this text column the row's leftover width, so the pill keeps
                // its natural size at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    // Each underscore becomes a space, so a type of "BLOOD_TEST" shows as "BLOOD
                    // TEST", with its case kept.
                    Text(appointment.type.replace("_", " "), fontWeight = FontWeight.SemiBold)
                    Text(appointment.clinic, color = healthMuted, fontSize = 11.sp)
                    Text("Scheduled ${appointment.scheduledAt}", color = healthMuted, fontSize = 11.sp)
                }
                HealthPill(appointment.state)
            }
            // A null onCancel leaves the button out entirely, so cancelling can be offered per
            // card.
            if (onCancel != null) TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
private fun HealthPill(value: String) {
    Surface(shape = RoundedCornerShape(12.dp), color = healthGreenSoft) {
        Text(value, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = healthGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HealthEmpty(text: String) {
    // White at 70% alpha lets the background show through the panel.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = .7f), border = BorderStroke(1.dp, healthLine)) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, color = healthMuted, fontSize = 11.sp)
        }
    }
}
